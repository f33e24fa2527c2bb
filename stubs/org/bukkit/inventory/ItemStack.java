// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.inventory;

import java.util.*;
import io.papermc.paper.datacomponent.*;
import io.papermc.paper.persistence.PersistentDataContainerView;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import finto.Meta;

/** Type, amount and meta; equals compares all three, isSimilar all but the amount. */
public class ItemStack implements Cloneable {
	private Material type;
	private int amount;
	private Meta meta; // null while the meta is empty

	public ItemStack(Material type) { this(type, 1); }

	public ItemStack(Material type, int amount) {
		this.type = Objects.requireNonNull(type);
		this.amount = amount;
	}

	public Material getType() { return type; }

	public int getAmount() { return amount; }

	public void setAmount(int amount) { this.amount = amount; }

	public int getMaxStackSize() { return type.getMaxStackSize(); }

	public boolean isEmpty() { return type.isAir() || amount <= 0; }

	public boolean hasItemMeta() { return meta != null; }

	/** A copy of the meta (a new one of the material's kind when it has none); null for air. */
	public ItemMeta getItemMeta() { return meta != null ? meta.clone() : Meta.nuova(type); }

	public boolean setItemMeta(ItemMeta meta) {
		this.meta = meta == null || ((Meta) meta).vuota() ? null : ((Meta) meta).clone();
		return true;
	}

	public Map<Enchantment, Integer> getEnchantments() { return meta == null ? Map.of() : meta.getEnchants(); }

	public boolean containsEnchantment(Enchantment ench) { return meta != null && meta.hasEnchant(ench); }

	public void addEnchantment(Enchantment ench, int level) {
		ItemMeta m = getItemMeta();
		m.addEnchant(ench, level, true);
		setItemMeta(m);
	}

	/** A read-only view: a copy of the meta's container. */
	public PersistentDataContainerView getPersistentDataContainer() { return meta == null ? new finto.Pdc() : meta.getPersistentDataContainer().copia(); }

	public boolean hasData(DataComponentType type) {
		return type == DataComponentTypes.CUSTOM_NAME && meta != null && meta.hasDisplayName();
	}

	@SuppressWarnings("unchecked")
	public <T> T getData(DataComponentType.Valued<T> type) {
		return hasData(type) ? (T) meta.displayName() : null;
	}

	/** The custom name, else a readable name of the type ("Oak Sign"). */
	public Component effectiveName() {
		if (meta != null && meta.hasDisplayName()) return meta.displayName();
		StringBuilder s = new StringBuilder();
		for (String w : type.name().toLowerCase(Locale.ROOT).split("_"))
			s.append(s.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
		return Component.text(s.toString());
	}

	public ItemStack asOne() { return asQuantity(1); }

	public ItemStack asQuantity(int qty) {
		ItemStack s = clone();
		s.amount = qty;
		return s;
	}

	public boolean isSimilar(ItemStack stack) {
		return stack != null && stack.type == type && Objects.equals(stack.meta, meta);
	}

	@Override public boolean equals(Object o) {
		return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
	}

	@Override public int hashCode() { return Objects.hash(type, amount, meta); }

	@Override public ItemStack clone() {
		ItemStack s = new ItemStack(type, amount);
		s.meta = meta == null ? null : meta.clone();
		return s;
	}

	@Override public String toString() { return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}"; }
}

// Stand-in for the Paper server API: what Magic calls, in memory.
package finto;

import java.util.*;
import org.bukkit.*;

/**
 * I tag di Minecraft ricavati dai nomi dei materiali. Regole: {@code *FINE} (il nome finisce così),
 * {@code ~FINE} (legno + FINE), {@code #tag}, {@code !regola} (toglie), o il nome esatto.
 */
public final class Etichette {
	private static final Map<String, String> REGOLE = new HashMap<>();

	static {
		// Tag contents here come from these name patterns rather than from the game's tag data, so
		// a tag can hold materials the server's does not, or miss some it has; only the tags
		// listed here exist.
		String[] r = {
			"planks", "*_PLANKS", "logs", "*_LOG *_WOOD *_STEM *_HYPHAE", "logs_that_burn", "*_LOG *_WOOD",
			"wool", "*_WOOL", "wool_carpets", "*_CARPET !MOSS_CARPET", "leaves", "*_LEAVES",
			"saplings", "*_SAPLING MANGROVE_PROPAGULE AZALEA FLOWERING_AZALEA",
			"small_flowers", "DANDELION POPPY BLUE_ORCHID ALLIUM AZURE_BLUET *_TULIP OXEYE_DAISY CORNFLOWER"
					+ " LILY_OF_THE_VALLEY WITHER_ROSE TORCHFLOWER",
			"flowers", "#small_flowers SUNFLOWER LILAC ROSE_BUSH PEONY PINK_PETALS SPORE_BLOSSOM FLOWERING_AZALEA"
					+ " FLOWERING_AZALEA_LEAVES CHERRY_LEAVES MANGROVE_PROPAGULE",
			"all_signs", "*_SIGN", "standing_signs", "*_SIGN !*_WALL_SIGN !*_HANGING_SIGN", "wall_signs", "*_WALL_SIGN",
			"signs", "#standing_signs #wall_signs", "all_hanging_signs", "*_HANGING_SIGN", "hanging_signs", "*_HANGING_SIGN",
			"ceiling_hanging_signs", "*_HANGING_SIGN !*_WALL_HANGING_SIGN", "wall_hanging_signs", "*_WALL_HANGING_SIGN",
			"wooden_slabs", "~_SLAB", "wooden_stairs", "~_STAIRS", "wooden_fences", "~_FENCE", "wooden_doors", "~_DOOR",
			"wooden_trapdoors", "~_TRAPDOOR", "wooden_buttons", "~_BUTTON", "wooden_pressure_plates", "~_PRESSURE_PLATE",
			"fence_gates", "*_FENCE_GATE", "slabs", "*_SLAB", "stairs", "*_STAIRS", "fences", "*_FENCE", "doors", "*_DOOR",
			"trapdoors", "*_TRAPDOOR", "buttons", "*_BUTTON", "pressure_plates", "*_PRESSURE_PLATE", "rails", "*RAIL",
			"beds", "*_BED", "banners", "*_BANNER", "candles", "*CANDLE", "shulker_boxes", "*SHULKER_BOX",
			"terracotta", "*TERRACOTTA !*_GLAZED_TERRACOTTA", "coal_ores", "*COAL_ORE", "iron_ores", "*IRON_ORE",
			"copper_ores", "*COPPER_ORE", "gold_ores", "*GOLD_ORE", "redstone_ores", "*REDSTONE_ORE",
			"lapis_ores", "*LAPIS_ORE", "diamond_ores", "*DIAMOND_ORE", "emerald_ores", "*EMERALD_ORE",
			"boats", "*_BOAT *_RAFT", "chest_boats", "*_CHEST_BOAT *_CHEST_RAFT", "swords", "*_SWORD",
			"pickaxes", "*_PICKAXE", "axes", "*_AXE !*_PICKAXE", "shovels", "*_SHOVEL", "hoes", "*_HOE", "spears", "*_SPEAR",
			"head_armor", "*_HELMET", "chest_armor", "*_CHESTPLATE", "leg_armor", "*_LEGGINGS", "foot_armor", "*_BOOTS",
			"arrows", "ARROW SPECTRAL_ARROW TIPPED_ARROW", "coals", "COAL CHARCOAL", "anvil", "ANVIL",
			"fishes", "COD SALMON TROPICAL_FISH PUFFERFISH COOKED_COD COOKED_SALMON",
			"meat", "BEEF COOKED_BEEF CHICKEN COOKED_CHICKEN MUTTON COOKED_MUTTON PORKCHOP COOKED_PORKCHOP RABBIT"
					+ " COOKED_RABBIT ROTTEN_FLESH",
			"dirt", "DIRT COARSE_DIRT ROOTED_DIRT GRASS_BLOCK PODZOL MYCELIUM MOSS_BLOCK MUD MUDDY_MANGROVE_ROOTS",
			"sand", "SAND RED_SAND", "stone_bricks", "*STONE_BRICKS",
		};
		for (int i = 0; i < r.length; i += 2) REGOLE.put(r[i], r[i + 1]);
	}

	private Etichette() {}

	record Etichetta(Set<Material> getValues) implements Tag<Material> {
		@Override public boolean isTagged(Material m) { return getValues.contains(m); }
	}

	/** Il tag dei blocchi di quel nome (per le costanti di {@link Tag}). */
	public static Tag<Material> blocchi(String nome) { return di(Tag.REGISTRY_BLOCKS, NamespacedKey.minecraft(nome)); }

	/** Il tag del registro ("blocks" o "items"); null se il nome è ignoto o nel registro non ha materiali. */
	public static Tag<Material> di(String registro, NamespacedKey chiave) {
		if (!chiave.getNamespace().equals(NamespacedKey.MINECRAFT) || !REGOLE.containsKey(chiave.getKey())) return null;
		Set<Material> v = EnumSet.noneOf(Material.class);
		for (Material m : valori(chiave.getKey()))
			if (registro.equals(Tag.REGISTRY_ITEMS) ? m.isItem() : m.isBlock()) v.add(m);
		return v.isEmpty() ? null : new Etichetta(Collections.unmodifiableSet(v));
	}

	private static final Map<String, Set<Material>> GIA = new HashMap<>();

	private static synchronized Set<Material> valori(String nome) {
		Set<Material> v = GIA.get(nome);
		if (v != null) return v;
		v = EnumSet.noneOf(Material.class);
		for (Material m : Material.values()) {
			boolean dentro = false, fuori = false;
			for (String r : REGOLE.get(nome).split(" "))
				if (r.startsWith("!")) fuori |= vale(m, r.substring(1));
				else dentro |= vale(m, r);
			if (dentro && !fuori) v.add(m);
		}
		GIA.put(nome, v);
		return v;
	}

	private static boolean vale(Material m, String r) {
		String n = m.name();
		return switch (r.charAt(0)) {
			case '*' -> n.endsWith(r.substring(1));
			case '~' -> n.endsWith(r.substring(1)) && Material.matchMaterial(n.substring(0, n.length() - r.length() + 1) + "_PLANKS") != null;
			case '#' -> valori(r.substring(1)).contains(m);
			default -> n.equals(r);
		};
	}
}

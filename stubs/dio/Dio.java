// Stand-in for the Dio protection plug-in: real work, in memory; called members only.
package dio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.block.Block;
import org.bukkit.plugin.java.JavaPlugin;

/** Answers {@link #magic} from what was set on it; the first key or zone added wins. */
public class Dio extends JavaPlugin {
    private record Chiave(String xyz, String nome, UUID padrone, Set<UUID> fidati) {}
    private record Zona(String nome, String mondo, int[] min, int[] max, UUID capo, Set<UUID> membri) {}

    private final Set<String> speciali = new HashSet<>();
    private final Map<String, Chiave> chiavi = new HashMap<>();
    private final List<Zona> zone = new ArrayList<>();
    private boolean guasto;

    /** "speciale", "key-tua|fidato|altrui:x,y,z:owner", "capo|membro|estraneo:zone", or null. */
    public String magic(UUID player, Block block) {
        if (guasto) throw new IllegalStateException("Dio guasto");
        String qui = pos(block);
        if (speciali.contains(qui)) return "speciale";
        Chiave k = chiavi.get(qui);
        if (k != null) {
            return "key-" + (k.padrone.equals(player) ? "tua" : k.fidati.contains(player) ? "fidato" : "altrui")
                    + ":" + k.xyz + ":" + k.nome;
        }
        int[] b = {block.getX(), block.getY(), block.getZ()};
        for (Zona z : zone) {
            if (z.mondo.equals(block.getWorld().getName()) && dentro(b, z.min, z.max)) {
                return (z.capo.equals(player) ? "capo:" : z.membri.contains(player) ? "membro:" : "estraneo:") + z.nome;
            }
        }
        return null;
    }

    /** Makes the block special. */
    public void speciale(Block b) { speciali.add(pos(b)); }

    /** A key sign, owned by {@code padrone} (named {@code nome}), guarding the given blocks. */
    public void chiave(Block cartello, String nome, UUID padrone, Collection<UUID> fidati, Block... guardati) {
        Chiave k = new Chiave(cartello.getX() + "," + cartello.getY() + "," + cartello.getZ(), nome, padrone,
                new HashSet<>(fidati));
        for (Block b : guardati) chiavi.putIfAbsent(pos(b), k);
    }

    /** A zone: cuboid in a world, bounds inclusive in any order. */
    public void zona(String nome, String mondo, int x1, int y1, int z1, int x2, int y2, int z2,
            UUID capo, UUID... membri) {
        zone.add(new Zona(nome, mondo, new int[] {Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2)},
                new int[] {Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2)}, capo, new HashSet<>(List.of(membri))));
    }

    /** While set, {@link #magic} throws an IllegalStateException. */
    public void guasto(boolean guasto) { this.guasto = guasto; }

    private static boolean dentro(int[] b, int[] min, int[] max) {
        for (int i = 0; i < 3; i++) {
            if (b[i] < min[i] || b[i] > max[i]) return false;
        }
        return true;
    }

    private static String pos(Block b) {
        return b.getWorld().getName() + ":" + b.getX() + "," + b.getY() + "," + b.getZ();
    }
}

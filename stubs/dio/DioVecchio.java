// Stand-in for an old Dio protection plug-in, from before magic(UUID, Block) existed.
package dio;

import org.bukkit.plugin.java.JavaPlugin;

/** A Dio too old for Magic: no magic method. */
public class DioVecchio extends JavaPlugin {
}

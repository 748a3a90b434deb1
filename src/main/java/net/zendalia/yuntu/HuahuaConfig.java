package net.zendalia.yuntu;

import net.zendalia.yuntu.framework.Config;

/**
 * The app's configuration: the framework's, as HuahuaApplication.getConfig() hands it out.
 */
public class HuahuaConfig extends Config {
}

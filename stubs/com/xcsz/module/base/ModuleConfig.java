// Stand-in for the product's private base module (not served by any registry): module configuration;
// mode 0 is the default (1 selects the alternative OES shader header).
package com.xcsz.module.base;

public class ModuleConfig {
    private static final ModuleConfig instance = new ModuleConfig();

    public static ModuleConfig getInstance() {
        return instance;
    }

    public int getMode() {
        return 0;
    }
}

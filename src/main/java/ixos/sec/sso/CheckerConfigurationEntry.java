/*
 * Pairs a checker module with its option map; CheckerConfiguration caches one per environment,
 * keyed by environment name and token class.
 */
package ixos.sec.sso;

import ixos.sec.sso.spi.CheckerModule;

import java.util.Collections;
import java.util.Map;

/**
 * Represents the configuration for a specific CheckerModule
 */
class CheckerConfigurationEntry
{
    CheckerModule module;
    private String checkerModuleName;
    private Map options;

    /**
     * Rejects a null module or map, then wraps the options read-only so getOptions callers cannot
     * modify them.
     */
    public CheckerConfigurationEntry(CheckerModule module, Map optionMap)
    {
        if (module == null || optionMap == null)
        {
            throw new IllegalArgumentException();
        }

        this.module = module;
        this.checkerModuleName  = module.getClass().getName();
        this.options = Collections.unmodifiableMap(optionMap);
    }

    public String getCheckerModuleName()
    {
        return checkerModuleName;
    }

    public CheckerModule getCheckerModule()
    {
        return module;
    }

    public Map getOptions()
    {
        return options;
    }
}

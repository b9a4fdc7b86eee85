package com.landavex.mcp.config.shared;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * What one generation call produced: the written zugel.json, the analyzed module names, the delta against a prior
 * project section, the effective module filter, and advisory warnings.
 */
public record GeneratedConfig(
    Path configFile,
    List<String> moduleNames,
    List<String> addedModules,
    List<String> removedModules,
    List<String> moduleIncludes,
    List<String> moduleExcludes,
    List<String> warnings) {

  /** Copy carrying {@code extra} warnings placed before the existing ones. */
  public GeneratedConfig withWarningsBefore(List<String> extra) {
    // The extra warnings come first, then the existing ones. The result list is immutable. The
    // other lists are passed through unchanged.
    List<String> all = new ArrayList<>(extra);
    all.addAll(warnings);
    return new GeneratedConfig(configFile, moduleNames, addedModules, removedModules, moduleIncludes, moduleExcludes,
        List.copyOf(all));
  }
}

package com.landavex.mcp.config.shared;

import java.util.List;

/**
 * Per-call steering of a configuration-generation run — the {@code generate_config} parameters that shape the module
 * list a run derives from the project. A generator reads the persisted {@code moduleFilter} and merges this call's
 * options over it via {@link ModuleFilter#with}. Null lists are treated as empty.
 *
 * @param includeModules module patterns to scope a run to
 * @param excludeModules module patterns to drop from the project
 * @param removeModulePatterns patterns for packages to remove before analysis
 */
public record GenerateOptions(
    List<String> includeModules, List<String> excludeModules, List<String> removeModulePatterns) {

  /** The neutral value: no scope, no removal patterns. */
  public static final GenerateOptions NONE = new GenerateOptions(List.of(), List.of(), List.of());

  /**
   * List.copyOf snapshots each list, so later changes to the caller's lists do not leak in. It
   * also throws a NullPointerException on a null element, so only whole lists may be null.
   */
  public GenerateOptions {
    includeModules = includeModules == null ? List.of() : List.copyOf(includeModules);
    excludeModules = excludeModules == null ? List.of() : List.copyOf(excludeModules);
    removeModulePatterns = removeModulePatterns == null ? List.of() : List.copyOf(removeModulePatterns);
  }

  /** True when all three lists are empty. */
  public boolean isEmpty() {
    return includeModules.isEmpty() && excludeModules.isEmpty() && removeModulePatterns.isEmpty();
  }
}

/*
 * Holds the optional cycles section as Jackson binds it, ignoring unknown keys; the reader rejects
 * negative tolerances, and a null tolerance means unset.
 */
package com.landavex.mcp.config.shared;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** The optional {@code cycles} section of zugel.json. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CyclesConfig(Integer componentCycleTolerance, Integer packageCycleTolerance, List<ToleratedGroup> tolerated) {

  /**
   * One entry of the tolerated list, pairing an include list with an exclude list.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public record ToleratedGroup(List<String> include, List<String> exclude) {}
}

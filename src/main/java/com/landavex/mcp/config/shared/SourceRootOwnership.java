package com.landavex.mcp.config.shared;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In a multi-module build the same real directory can be declared as a source
 * root by several modules.
 *
 * <p>Each contended real path is owned by one module: the one whose directory
 * structurally contains it (the declarer nearest the path wins), otherwise the
 * first declarer in the order supplied by the caller.
 */
public final class SourceRootOwnership
{
    private final Map<Path, String> m_ownerByRoot;

    private SourceRootOwnership(Map<Path, String> ownerByRoot)
    {
        m_ownerByRoot = ownerByRoot;
    }

    /** One module's claim: its name, its directory, and the roots it declares. */
    public record Claim(String module, Path moduleDir, List<Path> roots) {}

    /**
     * Resolves the ownership over the given claims (pass them in build order,
     * top module first) and warns about every contended path. Roots are
     * compared by their real path, so path spelling does not matter.
     */
    public static SourceRootOwnership resolve(Path projectRoot, List<Claim> claims, List<String> warnings)
    {
        // Insertion order is kept, so each competing list is in claim order and getFirst() is the
        // first declarer in build order.
        Map<Path, List<Claim>> claimants = new LinkedHashMap<>();
        for (Claim claim : claims)
        {
            for (Path root : claim.roots())
            {
                // Keying by real path merges symlinked or differently spelled roots into one
                // entry.
                List<Claim> declarers = claimants.computeIfAbsent(realPath(root), key -> new ArrayList<>());
                // A module that declares one directory twice (two spellings, a symlink) claims it once.
                if (!declarers.contains(claim)) declarers.add(claim);
            }
        }
        Map<Path, String> owners = new LinkedHashMap<>();
        for (var contention : claimants.entrySet())
        {
            List<Claim> competing = contention.getValue();
            // Uncontended roots get no owner entry, so owns() answers true for every module on
            // them.
            if (competing.size() < 2) continue; // uncontended: no owner entry, no warning
            Path root = contention.getKey();
            Claim natural = naturalOwner(root, competing);
            Claim owner = natural != null ? natural : competing.getFirst();
            owners.put(root, owner.module());
            warnings.add(warning(projectRoot, root, competing, owner, natural != null));
        }
        return new SourceRootOwnership(owners);
    }

    /**
     * The declarer that structurally contains {@code path}, or {@code null}
     * when none does (the build order then decides). Nearest module directory
     * wins.
     */
    public static Claim naturalOwner(Path path, Collection<Claim> candidates)
    {
        Path target = realPath(path);
        Claim best = null;
        int bestDepth = -1;
        for (Claim claim : candidates)
        {
            if (claim.moduleDir() == null) continue; // no directory, so it contains nothing
            Path dir = realPath(claim.moduleDir());
            // Path.startsWith compares whole name elements, so /a/core does not contain /a/core2.
            // The deepest directory wins. For /p/core/src, /p/core (depth 2) beats /p (depth 1).
            // On equal depth the strict > keeps the earlier claim.
            if (target.startsWith(dir) && dir.getNameCount() > bestDepth)
            {
                best = claim;
                bestDepth = dir.getNameCount();
            }
        }
        return best;
    }

    private static String warning(Path projectRoot, Path root, List<Claim> competing, Claim owner, boolean natural)
    {
        String names = competing.stream().map(Claim::module).distinct().toList().toString();
        String where = display(projectRoot, root);
        return natural
            ? "Source root " + where + " is declared by " + names + "; it lies inside '" + owner.module()
              + "', so that module owns it. The others reference those types as " + owner.module()
              + " components — expect (and rule on) a dependency to it in your .arc files."
            : "Source root " + where + " is declared by " + names
              + " and lies inside none of them — kept for '" + owner.module()
              + "' (first in build order). Settle it by editing that module's sourceRoots or"
              + " by adding one of the others to 'moduleFilter.excludes'.";
    }

    /** A project-relative path when the root sits under the project root, else absolute. */
    private static String display(Path projectRoot, Path root)
    {
        Path realRoot = realPath(projectRoot);
        // Separators are turned into '/' so messages read the same on every platform.
        return root.startsWith(realRoot) ? realRoot.relativize(root).toString().replace('\\', '/') : root.toString();
    }

    private static Path realPath(Path path)
    {
        try
        {
            return path.toRealPath();
        }
        catch (IOException e)
        {
            // A path that cannot be resolved, for example a missing one, still gets a comparable
            // absolute form, though symlinks in it stay unresolved.
            return path.toAbsolutePath().normalize();
        }
    }

    /**
     * Whether {@code module} is responsible for walking {@code root} —
     * everyone is for an uncontended path; symlink aliases of the same real
     * path are judged alike (roots are real-path-normalised on lookup).
     */
    public boolean owns(String module, Path root)
    {
        // The lookup normalises the root the same way resolve() built its keys.
        String owner = m_ownerByRoot.get(realPath(root));
        return owner == null || owner.equals(module);
    }
}

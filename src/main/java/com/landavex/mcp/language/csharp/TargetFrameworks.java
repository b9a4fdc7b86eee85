package com.landavex.mcp.language.csharp;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Ordering over target framework monikers such as {@code net48}, {@code netstandard2.0} or
 * {@code net8.0-windows}.
 */
public final class TargetFrameworks
{
	/** Ascending rank: the newest framework sorts last. {@link #rank} never fails, so this is total. */
	public static final Comparator<String> NEWEST_LAST = Comparator.comparingLong(TargetFrameworks::rank);

	private TargetFrameworks()
	{
	}

	/** The newest of the given frameworks, ignoring {@code null}s; {@code null} when there is none. */
	public static String newest(List<String> candidates)
	{
		return candidates.stream().filter(Objects::nonNull).max(NEWEST_LAST).orElse(null);
	}

	/**
	 * Families are separated by orders of magnitude (.NET Framework < netstandard < netcoreapp <
	 * dotted net), the generation inside a family by its numeric version, and the portable framework
	 * of a version ranks just above its platform-specific ({@code -windows}, {@code -android}, ...)
	 * ones.
	 *
	 * <p>A {@code net} moniker without a dot ({@code net472}) has a packed version, one digit per
	 * component; the others are numeric per dotted component.
	 *
	 * <p>Unknown or blank monikers rank as 0.
	 */
	static long rank(String moniker)
	{
		if (moniker == null || moniker.isBlank())
		{
			return 0;
		}
		var tfm = moniker.strip().toLowerCase(Locale.ROOT);
		var dash = tfm.indexOf('-');
		var portable = dash < 0;
		// The platform suffix is cut off before the family is examined, so net8.0-windows is read
		// as net8.0.
		var core = portable ? tfm : tfm.substring(0, dash);

		long family;
		String version;
		// netstandard and netcoreapp also start with "net", so they must be tested before the
		// plain net branch.
		if (core.startsWith("netstandard"))
		{
			family = 2;
			version = core.substring("netstandard".length());
		}
		else if (core.startsWith("netcoreapp"))
		{
			family = 3;
			version = core.substring("netcoreapp".length());
		}
		else if (core.startsWith("net"))
		{
			version = core.substring(3);
			// "net8.0" contains a dot, "net472" does not: the packed form belongs to .NET Framework.
			family = version.contains(".") ? 4 : 1;
		}
		else
		{
			return 0;
		}

		var number = versionValue(version, family == 1);
		// Example: net8.0 is 4,000,000 + 800*10 + 1 = 4,008,001, net8.0-windows is 4,008,000, and
		// net472 is 1,000,000 + 40702*10 + 1 = 1,407,021. Families stay apart while the version
		// value stays below 100,000.
		return family * 1_000_000L + number * 10L + (portable ? 1 : 0);
	}

	private static long versionValue(String version, boolean packed)
	{
		if (packed)
		{
			// Each of the first three characters is one version component: "472" is 4.7.2.
			long value = 0;
			for (var i = 0; i < 3; i++)
			{
				// Shorter monikers are padded with zero components: net45 gives 40500.
				value = value * 100 + (i < version.length() ? Character.digit(version.charAt(i), 10) : 0);
			}
			return Math.max(value, 0);
		}

		long value = 0;
		for (var part : version.split("\\."))
		{
			try
			{
				// Each dotted component takes two decimal places, so 2.1 gives 201. Parsing stops
				// at the first non-numeric component.
				value = value * 100 + Integer.parseInt(part);
			}
			catch (NumberFormatException e)
			{
				break;
			}
		}
		return value;
	}
}

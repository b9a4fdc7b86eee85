package com.landavex.license.license.model;

/**
 * Where a license provider stands with its license.
 */
public enum LicenseState
{
    /** No license has been installed or activated. */
    NO_LICENSE,
    /** A license was refused because it could not be verified. */
    UNVERIFIED,
    /** The license server ended the evaluation of this computer. */
    EVAL_EXPIRED
}

package com.velteno.libterms;

/**
 * Entry point of the terms library; only the compliance level type is used so far.
 */
public final class Terms {

    /**
     * The level of terms compliance a region asks for. TermsPreferences only stores it.
     */
    public enum TermsComplianceLevel {
    }
}

package com.velteno.libterms.model;

import java.io.Serializable;

/**
 * The terms configuration for a region. Serializable, since TermsPreferences is written with it.
 */
public class TermsConfig implements Serializable {
}

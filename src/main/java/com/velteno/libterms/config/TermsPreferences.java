package com.velteno.libterms.config;

import com.velteno.libterms.Terms;
import com.velteno.libterms.model.TermsConfig;

import java.io.Serializable;
import java.util.Date;

/**
 * Simple class that encapsulates the various preference of properties that we want to load or persist
 *
 */
final class TermsPreferences implements Serializable {

    // key metadata:

    /**
     * The region for which these preferences have been configured.
     */
    private String region;

    /**
     * The minimum age requirement in this region
     */
    private Integer minimumAge;

    /**
     * Whether or not have received and confirmed age (i.e. user is over minimum age)
     */
    private Boolean ageConfirmed;

    /**
     * Whether the last info passed to analytics was an opt-in or opt-out
     */
    private Boolean analyticsEnabled;

    /**
     * Every field uses a boxed or object type, so null means never set. Unboxing an unset Boolean
     * or Integer throws NullPointerException.
     */
    private Integer ageThreshold;

    /**
     * When this object is serialized, a non-null termsConfig must itself be Serializable, or
     * writing fails.
     */
    private TermsConfig termsConfig;

    /**
     * The Date is stored and returned by reference, so changing the returned instance changes the
     * stored value.
     */
    private Date lastUpdated;

    private Boolean marketingOptIn;
    private Boolean personalizedAds;
    private Boolean childDirected;

    private Terms.TermsComplianceLevel complianceLevel;

    private String contactEmail;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Integer getMinimumAge() {
        return minimumAge;
    }

    public void setMinimumAge(Integer minimumAge) {
        this.minimumAge = minimumAge;
    }

    public Boolean getAgeConfirmed() {
        return ageConfirmed;
    }

    public void setAgeConfirmed(Boolean ageConfirmed) {
        this.ageConfirmed = ageConfirmed;
    }

    public Boolean getAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public void setAnalyticsEnabled(Boolean analyticsEnabled) {
        this.analyticsEnabled = analyticsEnabled;
    }

    public Integer getAgeThreshold() {
        return ageThreshold;
    }

    public void setAgeThreshold(Integer ageThreshold) {
        this.ageThreshold = ageThreshold;
    }

    public TermsConfig getTermsConfig() {
        return termsConfig;
    }

    public void setTermsConfig(TermsConfig termsConfig) {
        this.termsConfig = termsConfig;
    }

    /**
     * From here on the accessors are package-private, so only classes in the config package can
     * use them.
     */
    Date getLastUpdated() {
        return lastUpdated;
    }

    void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    Boolean getMarketingOptIn() {
        return marketingOptIn;
    }

    void setMarketingOptIn(Boolean marketingOptIn) {
        this.marketingOptIn = marketingOptIn;
    }

    Boolean getPersonalizedAds() {
        return personalizedAds;
    }

    void setPersonalizedAds(Boolean personalizedAds) {
        this.personalizedAds = personalizedAds;
    }

    Boolean getChildDirected() {
        return childDirected;
    }

    void setChildDirected(Boolean childDirected) {
        this.childDirected = childDirected;
    }

    Terms.TermsComplianceLevel getComplianceLevel() {
        return complianceLevel;
    }

    void setComplianceLevel(Terms.TermsComplianceLevel complianceLevel) {
        this.complianceLevel = complianceLevel;
    }

    String getContactEmail() {
        return contactEmail;
    }

    void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }
}

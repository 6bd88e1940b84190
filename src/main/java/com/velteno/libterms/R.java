package com.velteno.libterms;

/** 
 * Automatically generated file. DO NOT MODIFY 
 */
public final class R
{
    public static final class drawable
    {
        public static final int def_theme_background = 2130837572;
        public static final int def_theme_button_bg_accept = 2130837573;
        public static final int def_theme_button_bg_decline = 2130837574;
        public static final int def_theme_seekbar_box = 2130837575;
        public static final int def_theme_seekbar_button = 2130837576;
        public static final int def_theme_seekbar_progress = 2130837577;
    }

    public static final class id
    {
        public static final int velteno_acceptButton = 2131492928;
        public static final int velteno_ageLabelTextView = 2131492924;
        public static final int velteno_ageSeekBar = 2131492926;
        public static final int velteno_ageSeekBarText = 2131492925;
        public static final int velteno_declineButton = 2131492927;
        public static final int velteno_dialog = 2131492909;
        public static final int velteno_dialogAcceptButton = 2131492911;
        public static final int velteno_dialogMessage = 2131492910;
        public static final int velteno_iAcceptLabel = 2131492929;
        public static final int velteno_mainLayout = 2131492923;
        public static final int velteno_scrollView = 2131492922;
    }

    public static final class layout
    {
        public static final int info_dialog = 2130903045;
        public static final int terms = 2130903055;
    }

    public static final class string
    {
        public static final int velteno_acceptButton = 2131099654;
        public static final int velteno_acceptButtonNoTerms = 2131099656;
        public static final int velteno_ageLabel = 2131099651;
        public static final int velteno_ageOver30 = 2131099666;
        public static final int velteno_criteriaNotMetDescription = 2131099662;
        public static final int velteno_criteriaNotMetTitle = 2131099661;
        public static final int velteno_declineButton = 2131099655;
        public static final int velteno_declineButtonNoTerms = 2131099657;
        public static final int velteno_declineErrorButton = 2131099665;
        public static final int velteno_declineErrorDescription = 2131099669;
        public static final int velteno_declineErrorDescriptionNoTerms = 2131099664;
        public static final int velteno_declineErrorTitle = 2131099663;
        public static final int velteno_defaultEulaUrl = 2131099660;
        public static final int velteno_defaultPrivacyPolicyUrl = 2131099659;
        public static final int velteno_defaultTermsOfServiceUrl = 2131099658;
        public static final int velteno_eulaButton = 2131099653;
        public static final int velteno_iAcceptLabel = 2131099667;
        public static final int velteno_inlineLink_eula = 2131099672;
        public static final int velteno_inlineLink_privacyPolicy = 2131099670;
        public static final int velteno_inlineLink_tos = 2131099671;
        public static final int velteno_introText = 2131099650;
        public static final int velteno_introTitle = 2131099649;
        public static final int velteno_language = 2131099648;
        public static final int velteno_privacyPolicyButton = 2131099668;
        public static final int velteno_termsButton = 2131099652;
    }

    public static final class style
    {
        /**  Velteno Terms Theme
 
         {@link android.app.Activity} specific theme for the Terms Dialog. 
         */
        public static final int termstheme = 2131165184;
    }
}

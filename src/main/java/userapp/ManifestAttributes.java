/*
 * Holds string constants for the application package: semicolon-separated lists of required MIDlet
 * attributes, manifest attributes and optional attributes, plus a carrier name, device profile,
 * platform tag, build version and a "false" flag value.
 */
package userapp;

public class ManifestAttributes {
    public static final String CARRIER = "cingular";
    public static final String MIDLET_ATTRIBUTES = "MIDlet-1;MicroEdition-Configuration;MicroEdition-Profile;MIDlet-Name;MIDlet-Vendor;MIDlet-Version";
    public static final String MANIFEST_ATTRIBUTES = "Manifest-Version;Created-By";
    public static final String OPTIONAL_ATTRIBUTES = "MIDlet-Icon;MIDlet-Description;MIDlet-Jar-URL;MIDlet-Jar-Size;MRC-VerifyUrl;CarrierDeviceId;QPassId;MRC-AllwaysVerify";
    public static final String DEVICE_PROFILE = "avp2_motorola_razr_v3_v1_2_3";
    public static final String PLATFORM_TAG = "avp2";
    public static final String BUILD_VERSION = "1.1";
    public static final String FLAG_FALSE = "false";
}

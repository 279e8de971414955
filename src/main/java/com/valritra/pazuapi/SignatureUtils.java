/*
 * Decides whether another app may be trusted by hashing its signing certificates with SHA-256 and
 * comparing each colon-separated hex fingerprint against accepted values. A caller enters through
 * either validateSignature overload: the uid form resolves a package name and hands it to the name
 * form, which asks getSignatureHashes for the fingerprints and passes each one to
 * isValidHashWithPackageName. That checker first consults the shared fingerprint set for eligible
 * packages, then a fixed per-package fingerprint. Every member is static and the only shared state
 * is the immutable validSignatures set, so no call order or setup is required.
 */
package com.valritra.pazuapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SignatureUtils {

    /**
     * Shared fingerprints accepted for every com.valritra package and for the four packages
     * listed in the first switch below. Any new literal must use the same uppercase,
     * colon-separated form, because matching is exact string equality.
     */
    private static Set<String> validSignatures = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "BD:49:CA:45:3B:F7:35:30:F0:88:DB:6E:6A:EE:77:1F:B4:FB:58:9E:62:6C:D1:9A:60:1B:AB:FA:A3:03:F4:6B",
            "93:92:2A:0B:FF:0B:E3:77:A6:2E:63:A2:F5:E1:A8:5E:60:5A:CF:08:2F:C0:2E:A7:94:EC:C8:5D:3A:48:87:A4"
    )));

    /**
     * Returns one fingerprint per certificate, or null when the package manager gives no usable
     * signing data. It throws NameNotFoundException for a package that cannot be found, and the
     * public caller turns that into false.
     */
    private static String[] getSignatureHashes(Context context, String packageName) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        // One digest instance serves the whole loop because digest() resets it after each call, so
        // an earlier certificate never affects a later hash.
        final MessageDigest sha = MessageDigest.getInstance("SHA-256");
        PackageInfo info = null;

        // The flag and the field read depend on the API level: 28 and up use
        // GET_SIGNING_CERTIFICATES and signingInfo, while older releases use GET_SIGNATURES and
        // the signatures array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            // Returning null here makes validateSignature answer false without hashing anything.
            if (info == null || info.signingInfo == null) return null;
        }
        else {
            info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Only the first entry is null-checked here, but every entry is hashed below, one hash
            // per array slot.
            if (info == null || info.signatures == null || info.signatures.length == 0 || info.signatures[0] == null)
                return null;
        }
        // The same SDK test is repeated so that the signatures come from whichever field was
        // filled above.
        final Signature[] signatures = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? getSignaturesApi28plus(info) : info.signatures;
        final String[] hashes = new String[signatures.length];
        for (int i = 0; i < signatures.length; i++) {
            // Each fingerprint is 32 digest bytes written as 95 characters, in the same uppercase
            // colon form as the literals it is compared with.
            hashes[i] = toHexStringWithColons(sha.digest(signatures[i].toByteArray()));
        }
        return hashes;
    }


    /**
     * The first switch decides whether the shared set applies. Packages that neither appear there
     * nor start with "com.valritra" return false at once, without reaching the per-package list.
     * A break leaves the first switch and falls through to the package's own fingerprint.
     */
    private static boolean isValidHashWithPackageName(String hash, String packageName) {
        // Example: "com.valritra.nailsalon" with a shared fingerprint returns true in the default
        // branch. With its own fingerprint it breaks out and matches in the second switch. A name
        // like "org.example.app" returns false here whatever its hash.
        switch (packageName) {
            // packages outside com.valritra that also accept the shared signatures
            case "co.touchapps.makeupgirls.weddingedition":
            case "co.touchapps.makeup_girls.lite":
            case "co.touchapps.chicbaby":
            case "co.valritra.com.cupcakeshop":
                if (validSignatures.contains(hash)) return true;
                break;

            // com.valritra packages
            default:
                // The break sits inside the if, so a com.valritra package whose hash is not
                // shared still goes on to the second switch.
                if (packageName.startsWith("com.valritra")) {
                    // The prefix test is on the raw string, so any name beginning with these
                    // characters takes this branch, including one with no dot after them.
                    if (validSignatures.contains(hash)) return true;
                    break;
                }

                // signature not valid
                return false;
        }

        // otherwise the hash must match the package's own signing certificate
        switch (packageName) {
            //Makeup Girls Wedding Edition
            case "co.touchapps.makeupgirls.weddingedition":
                // Eligible packages whose hash was not in the shared set arrive here; this literal
                // is a second accepted fingerprint, compared with exact, case-sensitive equality.
                if (hash.equals("92:15:82:0C:0E:33:E7:95:B2:7A:9E:56:A4:A6:1E:BE:EC:5D:76:AA:A2:D5:3C:7D:01:EF:0B:DF:B2:ED:29:29"))
                    return true;
                break;

            //Makeup Girls Lite
            case "co.touchapps.makeup_girls.lite":
            // Two packages share one fingerprint by falling through to the same test; each other
            // listed package has a single per-package value.
            case "com.valritra.girlshairsalon":
                if (hash.equals("66:19:97:32:34:92:ED:A3:51:49:18:9D:6A:A5:FE:D5:C3:AE:10:7A:F3:11:3D:12:0C:41:41:63:C5:91:0E:AA"))
                    return true;
                break;

            //Chic Baby
            case "co.touchapps.chicbaby":
                if (hash.equals("5E:F3:9D:58:9A:28:57:B9:E4:44:27:C2:ED:A1:70:1E:F8:37:0F:F6:7E:D6:A4:46:1C:68:E3:99:7B:24:C7:F6"))
                    return true;
                break;

            //ValriTra
            case "com.valritra.girlshairsalonxmas":
                if (hash.equals("C8:17:CE:DF:69:FE:83:20:0E:FE:00:B3:A0:0E:F9:63:C4:16:1B:E3:42:28:60:0B:01:4C:C5:CD:8E:3D:9F:99"))
                    return true;
                break;
            case "com.valritra.girlshairsalonmonsters":
                if (hash.equals("38:EA:93:01:A5:82:92:2E:AE:9D:23:D7:1A:70:CA:67:74:34:04:33:EF:8B:71:C9:CC:47:ED:8B:41:7F:2B:5F"))
                    return true;
                break;
            case "com.valritra.girlshairsalonglow":
                if (hash.equals("2D:21:4A:DB:68:6E:5B:56:37:2B:74:E8:1C:CD:42:4E:13:FD:63:B8:3A:BB:94:61:CB:5B:EF:EA:9F:D4:43:0C"))
                    return true;
                break;
            case "com.valritra.girlshairsalonsnow":
                if (hash.equals("52:6F:D3:3E:37:4B:E2:9F:A3:BA:E1:00:7A:6A:22:46:AD:AE:84:F7:AD:2F:81:8E:46:9E:C4:16:D1:BA:68:9C"))
                    return true;
                break;
            case "com.valritra.unicorngirlshairsalon":
                if (hash.equals("6B:4B:A7:D6:3F:F7:40:D4:0D:C4:DA:C3:A7:DA:EB:A2:7A:E1:D7:C5:32:C7:ED:76:3B:F2:66:96:C9:FA:BB:A4"))
                    return true;
                break;
            case "com.valritra.chicbaby2":
                if (hash.equals("CA:14:53:66:40:99:FA:A9:AC:37:3D:57:89:54:83:2C:BC:AC:21:5C:56:FA:CA:1D:66:86:EF:60:8C:84:BF:DC"))
                    return true;
                break;
            case "com.valritra.nailsalon":
                if (hash.equals("F4:E3:B1:30:9E:99:6B:C3:CD:2D:B0:06:E5:F2:5D:1D:E3:91:A1:9D:16:B4:6B:DB:5A:70:AF:B9:8D:8D:7E:6B"))
                    return true;
                break;
            case "com.valritra.nailsalon2":
                if (hash.equals("1C:7F:9A:AA:46:86:CF:E4:C0:12:09:5E:E1:AF:05:4D:56:F0:D2:54:0A:36:B8:BC:F3:94:B6:68:F1:76:83:F8"))
                    return true;
                break;
            case "com.valritra.makeupgirlshyper":
                if (hash.equals("E6:FF:0E:94:EC:E8:17:34:CD:72:53:A0:37:98:F0:FB:5E:EC:94:36:99:3E:DD:6E:80:EE:A8:EE:21:5C:55:F7"))
                    return true;
                break;
            case "com.valritra.makeupgirlspopstar":
                if (hash.equals("97:6D:A6:16:B9:1E:C1:5B:5B:05:C1:0B:E3:A9:FF:A1:07:50:46:6F:B5:34:77:52:42:8C:83:39:9C:DB:FC:16"))
                    return true;
                break;
            case "com.valritra.makeupgirlsunicorn":
                if (hash.equals("27:24:B2:39:FD:F2:81:31:7D:02:46:EE:D6:52:97:39:79:75:D1:D5:AC:B2:3B:DF:DC:9E:3C:A5:86:AC:DD:D2"))
                    return true;
                break;
            case "com.valritra.makeupgirlsprom":
                if (hash.equals("1C:F1:FF:5D:F6:F6:29:B3:37:6A:E7:84:77:F4:32:51:A4:C3:B4:71:05:55:DC:F3:10:8C:90:20:BB:F1:6E:E7"))
                    return true;
                break;
            case "com.valritra.myunicorn":
                if (hash.equals("16:3F:A3:28:1F:C4:7D:82:A6:36:15:97:EA:95:FA:9A:BF:36:CD:AD:EC:6F:9F:52:2C:57:B6:F8:A9:94:B7:83"))
                    return true;
                break;
            case "com.valritra.mycat":
                if (hash.equals("0D:41:74:3A:90:20:04:CA:50:14:37:0A:55:E5:7E:EC:D0:05:9A:C7:A5:2C:43:DE:E9:45:77:C3:D4:8A:69:59"))
                    return true;
                break;
            case "com.valritra.omg":
                if (hash.equals("22:7D:02:7F:35:5E:50:37:B5:62:89:F8:1B:00:1A:8C:EB:C7:6C:29:83:BD:8A:5B:6B:1F:88:24:1B:D2:A3:07"))
                    return true;
                break;
            case "com.valritra.petdoctor":
                if (hash.equals("1D:5B:25:CD:1C:B4:6B:81:04:42:AB:14:27:E8:B7:78:CE:0F:A2:03:9A:B0:89:D9:A0:61:C8:72:26:AE:56:D8"))
                    return true;
                break;
            case "com.valritra.slimemaker":
                if (hash.equals("26:28:A4:7B:A8:62:C5:AD:F9:B0:D2:16:E1:DA:FF:60:1F:26:55:06:B6:68:D8:EB:C6:B2:93:92:6C:EE:2F:23"))
                    return true;
                break;
            case "com.valritra.squishy":
                if (hash.equals("4E:E5:55:83:08:0C:D5:45:6E:E4:4D:B8:CB:54:9A:79:79:3D:42:DC:CB:40:6D:1A:73:E0:C1:96:96:CF:70:77"))
                    return true;
                break;

            //MATH
            case "com.valritra.playandlearn":
                if (hash.equals("0E:78:40:98:3D:EA:2A:D8:B8:99:6E:66:AF:8C:11:0F:86:1D:73:E1:2B:F0:27:0F:34:A4:C2:7F:0C:D8:C5:69"))
                    return true;
                break;
            case "com.valritra.secondgrademath":
                if (hash.equals("D6:81:16:0F:CD:E9:43:D0:E6:83:0B:85:9D:21:62:46:AC:5B:22:B8:CE:EC:D2:49:4A:C5:C7:7A:B5:4C:5A:E5"))
                    return true;
                break;
            case "com.valritra.thirdgrademath":
                if (hash.equals("D4:43:91:EB:A3:BE:6E:1D:2A:93:5D:38:94:A8:5F:B3:56:18:C8:EA:18:A4:EF:A0:3E:92:4A:01:02:B8:61:67"))
                    return true;
                break;
            case "com.valritra.math1.hebrew":
                if (hash.equals("08:61:01:09:D0:FA:AA:83:CF:3D:7E:68:DD:8A:AB:D2:4D:63:73:13:65:6C:83:EF:BE:43:DC:20:CC:97:C4:65"))
                    return true;
                break;

            //Cupcake Shop
            case "co.valritra.com.cupcakeshop":
                if (hash.equals("A8:D0:24:BF:A5:78:B1:F8:58:76:5A:AF:AB:0B:CA:4B:6E:F3:7D:81:62:C5:FD:78:1C:26:46:F8:65:D0:13:BB"))
                    return true;
                break;

            case "com.valritra.farm":
                if (hash.equals("CC:1B:C5:CA:CE:BD:18:A2:FF:C2:77:08:6C:0F:03:A6:A8:70:8B:3A:DA:FC:95:7C:98:A0:D5:56:F3:57:0C:21"))
                    return true;
                break;
            case "com.valritra.pizza":
                if (hash.equals("B3:68:14:D0:6C:21:1E:B5:D3:B0:7F:CD:9D:9C:2A:66:7F:F5:40:DD:34:96:98:91:76:EE:61:0C:CF:07:DE:6E"))
                    return true;
                break;
            case "com.valritra.cupcakemaker":
                if (hash.equals("23:E9:87:DE:36:CD:6E:A9:99:B3:A0:B4:41:11:88:EA:C4:71:2A:1A:3C:6D:A6:24:17:30:13:26:C8:92:4C:E1"))
                    return true;
                break;
            case "com.valritra.monsterchef":
                if (hash.equals("29:BD:45:16:FC:01:41:B0:7C:B4:1D:21:27:D2:40:70:99:A0:97:0C:79:80:2A:D2:AD:B7:88:91:2E:61:3A:D0"))
                    return true;
                break;
        }

        // Reached when the package is eligible but not listed above, or is listed and its own
        // fingerprint differs; either way one rejected hash makes validateSignature fail.
        return false;
    }

    /**
     * Each byte becomes two uppercase hex digits, with a colon between bytes but none after the
     * last.
     */
    private static String toHexStringWithColons(byte[] bytes) {
        char[] hexArray = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        // Three slots per byte minus the missing trailing colon: a 32-byte SHA-256 digest needs
        // 32*3-1 = 95 chars.
        char[] hexChars = new char[bytes.length * 3 - 1];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking turns the signed byte into 0..255, so 0xAB, stored as -85, becomes 171
            // rather than a negative index.
            v = bytes[j] & 0xFF;
            // For 171, 171/16 = 10 picks 'A' and 171%16 = 11 picks 'B', giving "AB".
            hexChars[j * 3] = hexArray[v / 16];
            hexChars[j * 3 + 1] = hexArray[v % 16];
            // Skipping the colon after the last byte keeps the index inside the 3n-1 array.
            if (j < bytes.length - 1) {
                hexChars[j * 3 + 2] = ':';
            }
        }
        return new String(hexChars);
    }

    /**
     * Validates the calling app by uid. A uid can map to several packages, and only the first one
     * that is not this app's own package is checked. Returns false if the uid has no packages or
     * every package found is this app's own.
     */
    protected static boolean validateSignature(Context context, int callingUid) {
        // A null array means the uid maps to no package, which counts as a failed check.
        final String[] packages = context.getPackageManager().getPackagesForUid(callingUid);
        if (packages == null) return false;
        // Skipping this app's own package keeps it from validating itself when the uid is shared;
        // of the other names, the first in the returned order is the one checked.
        final String packageName = findNonSameProjectPackageName(packages, context);

        if (packageName == null) {
            return false;
        }

        // verify this uid signature
        return validateSignature(context, packageName);
    }

    /**
     * Public entry for a known package name. It returns true only when getSignatureHashes yields
     * an array and no fingerprint in it is rejected; lookup and digest failures are printed and
     * reported as false rather than thrown.
     */
    public static boolean validateSignature(Context context, String packageName) {
        try {
            // collect SHA-256 hashes of the package's signing certs
            final String[] hashes = getSignatureHashes(context, packageName);
            // Null stands for missing signing data, which is rejected just like an unknown
            // fingerprint.
            if (hashes == null) return false;

            // make sure signing cert list only includes valid public signing certs
            for(String s : hashes) {
                // Every certificate must pass, so a single unlisted key among the signers, or in
                // the rotation history, rejects the whole package.
                if (!isValidHashWithPackageName(s, packageName)) return false;
            }

            return true;

        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed, or not visible to this app, ends here with false.
            e.printStackTrace();
            return false;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String findNonSameProjectPackageName(String[] packages, Context context) {
        for(String name : packages) {
            // The names are compared by exact equality with this app's package name, and the array
            // order decides which foreign package is chosen when there are several.
            if (!name.equals(context.getPackageName())) {
                return name;
            }
        }
        return null;
    }

    // Android P (API 28) and newer expose signatures through SigningInfo
    private static Signature[] getSignaturesApi28plus(PackageInfo info) {
        // With several signers, all current signers are returned; with one signer, the whole
        // rotation history is returned, so past rotated certificates must also be accepted
        // fingerprints for the package to pass.
        return info.signingInfo.hasMultipleSigners() ? info.signingInfo.getApkContentsSigners() : info.signingInfo.getSigningCertificateHistory();
    }

}

/*
 * Robolectric tests for SignatureUtils. The install helper registers fake packages with chosen
 * certificate bytes in the shadowed package manager. The tests then call the public
 * validateSignature checks, by package name and by uid, and reach private helpers through
 * reflection. sha256 recomputes fingerprints independently, so the expected hash strings are never
 * hard-coded. The last test lowers Build.VERSION.SDK_INT to 27 so the older signatures field is
 * read instead of signingInfo.
 */
package com.valritra.pazuapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class SignatureUtilsTest {

    /**
     * Fingerprints are written as uppercase, colon-separated hex, the same shape sha256 below
     * produces, and are fed straight to the fingerprint-and-package check.
     */
    private static final String SHARED =
            "BD:49:CA:45:3B:F7:35:30:F0:88:DB:6E:6A:EE:77:1F:B4:FB:58:9E:62:6C:D1:9A:60:1B:AB:FA:A3:03:F4:6B";
    private static final String MYCAT =
            "0D:41:74:3A:90:20:04:CA:50:14:37:0A:55:E5:7E:EC:D0:05:9A:C7:A5:2C:43:DE:E9:45:77:C3:D4:8A:69:59";
    private static final String MAKEUP_LITE =
            "66:19:97:32:34:92:ED:A3:51:49:18:9D:6A:A5:FE:D5:C3:AE:10:7A:F3:11:3D:12:0C:41:41:63:C5:91:0E:AA";

    /**
     * Packages installed through this context's shadowed package manager are the ones
     * SignatureUtils sees when it is given this context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The signers go into signingInfo through its shadow, and their order is kept; the hash test
     * relies on that order.
     */
    private void install(String packageName, Signature... signers) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(signers);
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Looks up a static method by its exact parameter types, opens it with setAccessible since it
     * may be private, and invokes it with a null receiver; a failure inside the target surfaces as
     * InvocationTargetException.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = SignatureUtils.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private static boolean rule(String hash, String packageName) throws Exception {
        return (Boolean) call("isValidHashWithPackageName",
                new Class<?>[] {String.class, String.class}, hash, packageName);
    }

    private String[] hashes(String packageName) throws Exception {
        return (String[]) call("getSignatureHashes",
                new Class<?>[] {Context.class, String.class}, context, packageName);
    }

    /**
     * Each digest byte becomes two uppercase hex digits, with a colon before every byte but the
     * first, so a digest starting 0x0D, 0x41 reads "0D:41:…" and 32 bytes give 95 characters.
     */
    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        return hex.toString();
    }

    @Test
    public void packageNameJobRefusesMadeUpCertificateAndAbsentPackage() {
        // The made-up certificate bytes match no listed fingerprint; the absent and empty package
        // names must also yield false rather than throw.
        install("com.valritra.test", new Signature(new byte[] {1, 2, 3}));
        assertFalse(SignatureUtils.validateSignature(context, "com.valritra.test"));
        assertFalse(SignatureUtils.validateSignature(context, "com.valritra.absent"));
        assertFalse(SignatureUtils.validateSignature(context, ""));
    }

    @Test
    public void uidJobSkipsTheCallersOwnPackage() throws Exception {
        // No packages have been set for uid 1000, so there is nothing to validate.
        assertFalse(SignatureUtils.validateSignature(context, 1000));

        String own = context.getPackageName();
        shadowOf(context.getPackageManager()).setPackagesForUid(1001, own);
        // A uid holding only the caller's own package has nothing else to check, so the result is
        // false.
        assertFalse(SignatureUtils.validateSignature(context, 1001));

        install("com.valritra.other", new Signature(new byte[] {4, 5, 6}));
        shadowOf(context.getPackageManager()).setPackagesForUid(1002, own, "com.valritra.other");
        // The own package is skipped, and the other package's unlisted certificate fails.
        assertFalse(SignatureUtils.validateSignature(context, 1002));

        String[] packages = {own, "com.valritra.first", "com.valritra.second"};
        // With this input, the first entry that differs from the caller's package name is
        // returned.
        assertEquals("com.valritra.first", call("findNonSameProjectPackageName",
                new Class<?>[] {String[].class, Context.class}, packages, context));
    }

    @Test
    public void rulesAcceptOnlyListedFingerprintsForTheirPackages() throws Exception {
        // SHARED is accepted across com.valritra names and for the four listed outside packages,
        // but not for an unrelated one.
        assertTrue(rule(SHARED, "com.valritra.anything"));
        for (String outside : new String[] {"co.touchapps.makeupgirls.weddingedition",
                "co.touchapps.makeup_girls.lite", "co.touchapps.chicbaby", "co.valritra.com.cupcakeshop"}) {
            assertTrue(outside, rule(SHARED, outside));
        }
        assertFalse(rule(SHARED, "org.example.app"));

        assertTrue(rule(MYCAT, "com.valritra.mycat"));
        // MYCAT is tied to a single package, so a sibling in the same namespace is refused.
        assertFalse(rule(MYCAT, "com.valritra.omg"));

        assertTrue(rule(MAKEUP_LITE, "co.touchapps.makeup_girls.lite"));
        assertTrue(rule(MAKEUP_LITE, "com.valritra.girlshairsalon"));

        // Lowercase hex fails, so the comparison is case-sensitive.
        assertFalse(rule(MYCAT.toLowerCase(), "com.valritra.mycat"));
    }

    @Test
    public void hashesAreSha256OfEachCertificateAsColonHex() throws Exception {
        // Values above 127 need a byte cast, since Java bytes range from -128 to 127.
        byte[] first = {10, 20, (byte) 0xBD};
        byte[] second = {(byte) 0xFF, 0};
        install("com.valritra.two", new Signature(first), new Signature(second));
        assertArrayEquals(new String[] {sha256(first), sha256(second)}, hashes("com.valritra.two"));

        // At SDK 27 the package has no signingInfo, so getSignatureHashes must read the older
        // signatures array.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        PackageInfo old = new PackageInfo();
        old.packageName = "com.valritra.old";
        old.signatures = new Signature[] {new Signature(second)};
        shadowOf(context.getPackageManager()).installPackage(old);
        assertArrayEquals(new String[] {sha256(second)}, hashes("com.valritra.old"));
    }
}

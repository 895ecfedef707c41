/*
 * Holds an int code and a name and uses them for several unrelated interfaces: named constant
 * groups, a joiner with name as separator, a TLS socket matcher and adapter factory, a text-match
 * callback and a Gson ObjectConstructor. Only toString and construct branch on code. The other
 * methods use name alone, or neither field, as in create and getResult. fromBytes parses header
 * bytes into a codec-string instance with code 13.
 */
package com.norterio.drivosdk;

import android.text.TextUtils;

import com.google.gson.JsonIOException;
import com.google.gson.internal.ObjectConstructor;

import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;

import javax.net.ssl.SSLSocket;

import okhttp3.internal.platform.android.AndroidSocketAdapter;
import okhttp3.internal.platform.android.DeferredSocketAdapter;
import okhttp3.internal.platform.android.SocketAdapter;

public final class PrefixVariant implements DeferredSocketAdapter.Factory, TextMatchCallback, ObjectConstructor, Attachable {

    /**
     * Constants are grouped by code and names repeat across groups, so code and name together tell
     * them apart. Code 5 holds SHA names and code 7 holds ENABLED, DISABLED and DESTROYED.
     */
    public static final PrefixVariant TINK_0 = new PrefixVariant(0, "TINK", false);
    public static final PrefixVariant CRUNCHY_0 = new PrefixVariant(0, "CRUNCHY", false);
    public static final PrefixVariant LEGACY_0 = new PrefixVariant(0, "LEGACY", false);
    public static final PrefixVariant NO_PREFIX_0 = new PrefixVariant(0, "NO_PREFIX", false);

    public static final PrefixVariant TINK_1 = new PrefixVariant(1, "TINK", false);
    public static final PrefixVariant CRUNCHY_1 = new PrefixVariant(1, "CRUNCHY", false);
    public static final PrefixVariant NO_PREFIX_1 = new PrefixVariant(1, "NO_PREFIX", false);

    public static final PrefixVariant TINK_2 = new PrefixVariant(2, "TINK", false);
    public static final PrefixVariant CRUNCHY_2 = new PrefixVariant(2, "CRUNCHY", false);
    public static final PrefixVariant NO_PREFIX_2 = new PrefixVariant(2, "NO_PREFIX", false);

    public static final PrefixVariant TINK_3 = new PrefixVariant(3, "TINK", false);
    public static final PrefixVariant CRUNCHY_3 = new PrefixVariant(3, "CRUNCHY", false);
    public static final PrefixVariant NO_PREFIX_3 = new PrefixVariant(3, "NO_PREFIX", false);

    public static final PrefixVariant TINK_4 = new PrefixVariant(4, "TINK", false);
    public static final PrefixVariant CRUNCHY_4 = new PrefixVariant(4, "CRUNCHY", false);
    public static final PrefixVariant NO_PREFIX_4 = new PrefixVariant(4, "NO_PREFIX", false);

    public static final PrefixVariant SHA1 = new PrefixVariant(5, "SHA1", false);
    public static final PrefixVariant SHA224 = new PrefixVariant(5, "SHA224", false);
    public static final PrefixVariant SHA256 = new PrefixVariant(5, "SHA256", false);
    public static final PrefixVariant SHA384 = new PrefixVariant(5, "SHA384", false);
    public static final PrefixVariant SHA512 = new PrefixVariant(5, "SHA512", false);

    public static final PrefixVariant TINK_6 = new PrefixVariant(6, "TINK", false);
    public static final PrefixVariant CRUNCHY_6 = new PrefixVariant(6, "CRUNCHY", false);
    public static final PrefixVariant LEGACY_6 = new PrefixVariant(6, "LEGACY", false);
    public static final PrefixVariant NO_PREFIX_6 = new PrefixVariant(6, "NO_PREFIX", false);

    public static final PrefixVariant ENABLED = new PrefixVariant(7, "ENABLED", false);
    public static final PrefixVariant DISABLED = new PrefixVariant(7, "DISABLED", false);
    public static final PrefixVariant DESTROYED = new PrefixVariant(7, "DESTROYED", false);

    public static final PrefixVariant TINK_8 = new PrefixVariant(8, "TINK", false);
    public static final PrefixVariant CRUNCHY_8 = new PrefixVariant(8, "CRUNCHY", false);
    public static final PrefixVariant NO_PREFIX_8 = new PrefixVariant(8, "NO_PREFIX", false);

    public final int code;
    public final String name;

    public PrefixVariant(int code, String name, boolean z) {
        this.code = code;
        this.name = name;
    }

    /**
     * Code 16 null-checks name under the label "query"; any other code gets a plain
     * NullPointerException from getClass on null. Both paths store name unchanged.
     */
    public PrefixVariant(String name, int code) {
        this.code = code;
        switch (code) {
            case 16:
                KotlinChecks.checkNotNullParameter(name, "query");
                this.name = name;
                return;
            default:
                name.getClass();
                this.name = name;
                return;
        }
    }

    /**
     * Default instance with code 9 and a package name, which matchesSocket compares against socket
     * class names.
     */
    public PrefixVariant() {
        this.code = 9;
        this.name = "com.google.android.gms.org.conscrypt";
    }

    /**
     * Skips two bytes, takes profile from the top seven bits of the next byte, and builds a
     * six-bit level from that byte's lowest bit plus the top five bits of the following byte.
     * Example: bytes 0x0A then 0x30 give profile 5 and level 6, hence "dvhe.05.06". Profiles other
     * than 4, 5, 7, 8 and 9 return null.
     */
    public static PrefixVariant fromBytes(ByteReader data) {
        String codecPrefix;
        data.skipBytes(2);
        int header = data.readUnsignedByte();
        int profile = header >> 1;
        int level = data.readUnsignedByte() >> 3 & 31 | (header & 1) << 5;
        if (profile != 4 && profile != 5 && profile != 7) {
            if (profile != 8) {
                if (profile != 9) {
                    return null;
                }

                codecPrefix = "avc3";
            } else {
                codecPrefix = "hev1";
            }
        } else {
            codecPrefix = "dvhe";
        }

        StringBuilder codec = new StringBuilder();
        codec.append(codecPrefix);
        // The profile always gets a leading 0, so profile 9 prints as ".09"; only the level checks
        // for two digits, so level 12 prints as ".12".
        codec.append(".0").append(profile);
        codec.append(level >= 10 ? "." : ".0").append(level);
        return new PrefixVariant(13, codec.toString(), false);
    }

    @Override
    public boolean matchesSocket(SSLSocket sslSocket) {
        // Matches when the socket's class name contains name followed by a dot anywhere in it.
        return StringChecks.contains(sslSocket.getClass().getName(), name + ".");
    }

    @Override
    public boolean handleMatch(CharSequence charSequence, int i, int i1, SpanState state) {
        if (TextUtils.equals(charSequence.subSequence(i, i1), name)) {
            // On an exact match the flags keep their two low bits, gain the bit worth 4 and lose
            // every higher bit, then false is returned; flags 11 become 7. Any other span returns
            // true.
            state.flags = state.flags & 3 | 4;
            return false;
        } else {
            return true;
        }
    }

    @Override
    public Object getResult() {
        return this;
    }

    @Override
    public SocketAdapter create(SSLSocket sslSocket) {
        Class sslSocketClass = sslSocket.getClass();
        Class originalSocketClass = sslSocketClass;
        // Walks up the superclass chain to the first class whose simple name is OpenSSLSocketImpl
        // and adapts that class. Running past Object raises an AssertionError naming the original
        // socket type.
        while (!sslSocketClass.getSimpleName().equals("OpenSSLSocketImpl")) {
            sslSocketClass = sslSocketClass.getSuperclass();
            if (sslSocketClass == null) {
                throw new AssertionError("No OpenSSLSocketImpl superclass of socket of type " + originalSocketClass);
            }
        }
        return new AndroidSocketAdapter(sslSocketClass);
    }

    /**
     * Joins the iterator's items with name between them: items "a" and "b" with name ", " give "a,
     * b". An empty iterator appends nothing, and a null item throws NullPointerException. Items
     * that are not a CharSequence go through toString.
     */
    public void appendTo(StringBuilder stringBuilder, Iterator<?> delegate) {
        try {
            if (delegate.hasNext()) {
                Object obj = delegate.next();
                Objects.requireNonNull(obj);
                ((Appendable) stringBuilder).append(obj instanceof CharSequence ? (CharSequence) obj : obj.toString());

                while (delegate.hasNext()) {
                    ((Appendable) stringBuilder).append(name);
                    obj = delegate.next();
                    Objects.requireNonNull(obj);
                    ((Appendable) stringBuilder).append(obj instanceof CharSequence ? (CharSequence) obj : obj.toString());
                }
            }
        } catch (IOException ex) {
            // StringBuilder's append throws no IOException, so this branch is not expected to run.
            throw new AssertionError(ex);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void attach(AttachTarget target) {
    }

    @Override
    public String toString() {
        // Codes 0-8 print the bare name, so TINK_0 and TINK_4 print alike. Code 18 passes a
        // builder starting with "<", the name and '>' to StringBuilding.closeWith. Other codes
        // fall back to Object.toString.
        switch (code) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return name;
            case 18:
                return StringBuilding.closeWith(new StringBuilder("<"), name, '>');
            default:
        }

        return super.toString();
    }

    @Override
    public Object construct() {
        // Every code throws JsonIOException carrying name, so no instance is ever returned.
        switch (code) {
            case 10:
                throw new JsonIOException(name);
            case 11:
                throw new JsonIOException(name);
            default:
        }

        throw new JsonIOException(name);
    }
}

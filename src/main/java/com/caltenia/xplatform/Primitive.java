/*
 * Converts values between external text and Java objects, one Primitive per supported type, and
 * writes them as JavaScript literals. Each constant's constructor registers itself in a class map
 * and, under every alternate name, in a name map. The two get methods consult those maps and, for
 * enum types not yet seen, build an EnumPrimitive that registers itself the same way. The
 * annotation-aware parse and format bypass text escaping for strings marked CDATAString. The
 * static decodeText and codeText form an escape scheme in which codeText's output decodes back to
 * its input.
 */
package com.caltenia.xplatform;

import com.caltenia.i18n.I18n;

import java.lang.annotation.Annotation;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Internal class to handle with primitive types of XClass system. Supported primitive types are all Java primitives,
 * boxed primitives ({@link Character}, {@link Byte}, {@link Short}, {@link Integer}, {@link Long}, {@link Float},
 * {@link Double}, {@link Boolean}), {@link String}, {@link java.util.Date}, and class {@link Object} (anything is
 * parsed into an empty object). Enum types get a Primitive of their own on first use, written as the constant's name.
 */
abstract class Primitive {

    final String xclass;
    final Class cl;
    final String[] altXclass;
    /**
     * Keyed by each alternate name, such as "int", "Integer" and "java.lang.Integer"; the primary
     * xclass is found only if it also appears among the alternates.
     */
    private final static Map<String, Primitive> mapXclass = new ConcurrentHashMap<String, Primitive>();
    private final static Map<Class, Primitive> mapClass = new ConcurrentHashMap<Class, Primitive>();
    /**
     * Names that loaded as classes but are not enums, so repeat lookups skip Class.forName; names
     * that fail to load are not cached and are retried on each call.
     */
    private final static Set<String> notEnumXclass = ConcurrentHashMap.newKeySet();

    static Primitive get(String xclass) {
        if (xclass == null)
            return null;
        Primitive p = mapXclass.get(xclass);
        // Names containing '[' are never loaded as classes, so an unregistered one yields null.
        if (p != null || xclass.indexOf('[') >= 0 || notEnumXclass.contains(xclass))
            return p;
        try {
            p = get(Class.forName(xclass));
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
        if (p == null)
            notEnumXclass.add(xclass);
        return p;
    }

    static Primitive get(Class cl) {
        Primitive p = mapClass.get(cl);
        if (p != null)
            return p;
        // An enum constant with a body is an anonymous subclass whose superclass is the enum, so
        // its values resolve to the enum's own Primitive.
        Class enumClass = cl.isEnum() ? cl : cl.getSuperclass();
        if (enumClass == null || !enumClass.isEnum())
            return null;
        // The new EnumPrimitive registers itself in both maps, so the next lookup for this enum is
        // a plain map hit.
        return enumClass == cl ? new EnumPrimitive(cl) : get(enumClass);
    }

    private Primitive(String xclass, Class cl, String[] altXclass) {
        this.xclass = xclass;
        this.cl = cl;
        this.altXclass = altXclass;
        // Registration happens while the subclass is still being constructed, so the maps hold
        // every constant once the class's static fields are set.
        mapClass.put(cl, this);
        for (String s : altXclass)
            mapXclass.put(s, this);
    }

    String getXclass() {
        return xclass;
    }

    Class getCl() {
        return cl;
    }

    String[] getAltXclass() {
        return altXclass;
    }

    /**
     * 
     * @param str
     *            source string representation in external format
     * @return Object, but for some uses should be type casted to the correct final class
     */
    public abstract Object parse(String str) throws ParseException;

    /**
     * 
     * @param o
     * @return printable representation in external format
     */
    public String format(Object o) {
        return o.toString();
    }

    public String format(Object o, Annotation[] annotations) {
        // A CDATA string is returned without codeText escaping, so backslashes and control
        // characters pass through unchanged.
        if (this == xstring && Xclass.findAnnotation(annotations, CDATAString.class) != null)
            return (String) o;
        return format(o);
    }

    public Object parse(String str, Annotation[] annotations) throws ParseException {
        if (this == xstring && Xclass.findAnnotation(annotations, CDATAString.class) != null)
            return str;
        return parse(str);
    }

    /**
     * @return JavaScript literal of the value; a String is translated first when translate is set
     */
    public String formatJS(Object o, String language, boolean translate, String context) {
        // Numbers and booleans become bare literals, e.g. 3.5 gives 3.5 with no quotes.
        if (o instanceof Number || o instanceof Boolean)
            return o.toString();
        // A non-empty context selects the context-aware translation; a null or empty context uses
        // the plain one.
        if (translate && o instanceof String)
            o = context != null && !"".equals(context) ? I18n.tr2((String) o, context, language) : I18n.tr((String) o, language);
        // Strings and characters are quoted as they are, without codeText escaping; other types go
        // through format first, e.g. a Date is quoted in its text form.
        return quoteJS(o instanceof String || o instanceof Character ? o.toString() : format(o));
    }

    public String formatJS(Object o) {
        return formatJS(o, null, false, null);
    }

    public String getDefaultValueAsString() {
        return "";
    }

    /**
     * @return items of an enumerated type, null for other primitives
     */
    public List<Conf.EnumItem> getEnumItems() {
        return null;
    }

    static String quoteJS(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c == '\n')
                sb.append("\\n");
            else if (c == '\r')
                sb.append("\\r");
            else if (c < 32 || c == '\u2028' || c == '\u2029')
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.append('"').toString();
    }

    /**
     * Returns the argument itself rather than a copy; none of the subclasses shown override it.
     */
    public Object cloneInstance(Object o) {
        return o;
    }

    public boolean equalsInstance(Object o1, Object o2) {
        return o1.equals(o2);
    }

    static String decodeText(String s) {
        StringBuilder sb = new StringBuilder();
        int len = s.length();

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c < 32)
                continue;
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (++i >= len)
                break;
            char p = s.charAt(i);
            if (p == 'r') {
                sb.append("\r");
                continue;
            }
            if (p == 'n') {
                sb.append("\n");
                continue;
            }
            if (p == 't') {
                sb.append("\t");
                continue;
            }
            if (p == 'x') {
                try {
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (IndexOutOfBoundsException ex) {
                    break;
                }
            }
            if (p == 'u') {
                try {
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                    continue;
                } catch (IndexOutOfBoundsException ex) {
                    break;
                }
            }
            sb.append(p);
        }

        return sb.toString();
    }

    /**
     * Escapes backslash, CR, LF and tab as two-character sequences and other controls as \x with
     * two uppercase hex digits, e.g. char 1 gives \x01, so decodeText restores the input.
     */
    static String codeText(String s) {
        StringBuilder sb = new StringBuilder();
        int len = s.length();

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == '\\')
                sb.append("\\\\");
            else if (c == '\r')
                sb.append("\\r");
            else if (c == '\n')
                sb.append("\\n");
            else if (c == '\t')
                sb.append("\\t");
            else if (c < 32)
                sb.append("\\x" + String.format("%02X", (int) c));
            else
                sb.append(c);
        }

        return sb.toString();
    }

    public static final Primitive xstring = new Primitive("String", String.class, new String[] { "String",
            "java.lang.String" }) {

        @Override
        public Object parse(String str) {
            return decodeText(str);
        }

        @Override
        public String format(Object o) {
            return codeText((String) o);
        }

    };

    public static final Primitive xcharacter = new Primitive("Character", Character.class, new String[] { "char",
            "Character", "java.lang.Character" }) {

        @Override
        public Object parse(String str) {
            // Only the first decoded character is kept; empty text throws
            // StringIndexOutOfBoundsException.
            return new Character(decodeText(str).charAt(0));
        }

        @Override
        public String format(Object o) {
            return codeText(o.toString());
        }

    };

    public static final Primitive xboolean = new Primitive("Boolean", Boolean.class, new String[] { "boolean",
            "Boolean", "java.lang.Boolean" }) {

        @Override
        public Object parse(String str) {
            // "true" in any letter case or "1" gives true; any other text, including empty, gives
            // false.
            String p = str.toLowerCase();
            if (p.equals("true") || p.equals("1"))
                return new Boolean(true);
            else
                return new Boolean(false);
        }

    };

    public static final Primitive xbyte = new Primitive("Byte", Byte.class, new String[] { "byte", "Byte",
            "java.lang.Byte" }) {

        @Override
        public Object parse(String str) {
            // Decimal text only; malformed or out-of-range text throws NumberFormatException, e.g.
            // "200" for a byte.
            return new Byte(str);
        }

    };

    public static final Primitive xshort = new Primitive("Short", Short.class, new String[] { "short", "Short",
            "java.lang.Short" }) {

        @Override
        public Object parse(String str) {
            return new Short(str);
        }

    };

    public static final Primitive xinteger = new Primitive("Integer", Integer.class, new String[] { "int", "Integer",
            "java.lang.Integer" }) {

        @Override
        public Object parse(String str) {
            return new Integer(str);
        }

    };

    public static final Primitive xlong = new Primitive("Long", Long.class, new String[] { "long", "Long",
            "java.lang.Long" }) {

        @Override
        public Object parse(String str) {
            return new Long(str);
        }

    };

    public static final Primitive xfloat = new Primitive("Float", Float.class, new String[] { "float", "Float",
            "java.lang.Float" }) {

        @Override
        public Object parse(String str) {
            return new Float(str);
        }

    };

    public static final Primitive xdouble = new Primitive("Double", Double.class, new String[] { "double", "Double",
            "java.lang.Double" }) {

        @Override
        public Object parse(String str) {
            return new Double(str);
        }

    };

    /**
     * Used by both date parse and format, so a formatted date reads back to the same instant
     * whatever the JVM's default zone.
     */
    final static TimeZone timeZoneUTC = TimeZone.getTimeZone("GMT 00");

    public static final Primitive xdate = new Primitive("Date", Date.class, new String[] { "Date", "java.util.Date" }) {

        // Fixed positions yyyy-MM-dd HH:mm:ss, with a space or 'T' at index 10, then an optional
        // '.' fraction. Any failure, including a short string or a bad separator, becomes a
        // ParseException at offset 0 with the original cause attached.
        @Override
        public Object parse(String str) throws ParseException {
            try {
                Calendar cal = new GregorianCalendar(timeZoneUTC);

                int year = Integer.parseInt(str.substring(0, 4));
                int month = Integer.parseInt(str.substring(5, 7));
                int day = Integer.parseInt(str.substring(8, 10));
                int hour = Integer.parseInt(str.substring(11, 13));
                int min = Integer.parseInt(str.substring(14, 16));
                int sec = Integer.parseInt(str.substring(17, 19));

                cal.set(year, month - 1, day, hour, min, sec);
                if (!(str.charAt(4) == '-'))
                    throw new Exception("");
                if (!(str.charAt(7) == '-'))
                    throw new Exception("");
                if (!(str.charAt(10) == ' ' || str.charAt(10) == 'T'))
                    throw new Exception("");
                if (!(str.charAt(13) == ':'))
                    throw new Exception("");
                if (!(str.charAt(16) == ':'))
                    throw new Exception("");

                // A new calendar starts at the current time and set() above leaves milliseconds
                // alone, so they must be cleared when no fraction is given.
                cal.set(Calendar.MILLISECOND, 0);

                // Only the first three fraction digits count and are scaled to milliseconds: "5"
                // gives 500, "25" gives 250, "1234" gives 123. A bare trailing '.' leaves an empty
                // part whose parseInt fails.
                if (str.length() >= 20) {
                    if (!(str.charAt(19) == '.'))
                        throw new Exception("");
                    String decPart = str.substring(20);
                    if (decPart.length() > 3)
                        decPart = decPart.substring(0, 3);
                    int dec = Integer.parseInt(decPart);
                    int len = decPart.length();
                    if (len == 1)
                        dec *= 100;
                    if (len == 2)
                        dec *= 10;
                    cal.set(Calendar.MILLISECOND, dec);
                }

                return cal.getTime();
            } catch (Exception e) {
                ParseException ex = new ParseException("Cannot parse " + str + " as date. "
                        + "Expecting value in format yyyy-MM-dd HH:mm:ss.SSS", 0);
                ex.initCause(e);
                throw ex;
            }
        }

        @Override
        public String format(Object o) {
            // Always writes 'T' and three millisecond digits, so the output is a form that parse
            // accepts.
            Calendar cal = new GregorianCalendar(timeZoneUTC);
            cal.setTime((Date) o);

            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int min = cal.get(Calendar.MINUTE);
            int sec = cal.get(Calendar.SECOND);
            int mil = cal.get(Calendar.MILLISECOND);

            // Two-digit fields get one leading zero below 10; milliseconds get one zero up to 99
            // and another up to 9, e.g. 7 gives "007" and 45 gives "045". The year is not padded.
            return "" + year + "-" + (month <= 9 ? "0" : "") + month + "-" + (day <= 9 ? "0" : "") + day + "T"
                    + (hour <= 9 ? "0" : "") + hour + ":" + (min <= 9 ? "0" : "") + min + ":" + (sec <= 9 ? "0" : "")
                    + sec + "." + (mil <= 9 ? "0" : "") + (mil <= 99 ? "0" : "") + mil;
        }
    };

    public static final Primitive xobject = new Primitive("Object", Object.class, new String[] { "Object",
            "java.lang.Object" }) {

        // The text is ignored; every parse returns a fresh empty Object, and format and formatJS
        // write nothing or "{}".
        @Override
        public Object parse(String str) {
            return new Object();
        }

        @Override
        public String format(Object o) {
            return "";
        }

        @Override
        public String formatJS(Object o, String language, boolean translate, String context) {
            return "{}";
        }
    };

    /**
     * Handles one enum type, registered under the class's binary name both as xclass and as its
     * only alternate name.
     */
    static class EnumPrimitive extends Primitive {

        EnumPrimitive(Class cl) {
            super(cl.getName(), cl, new String[] { cl.getName() });
        }

        @Override
        public Object parse(String str) {
            // Surrounding whitespace is trimmed; a name that matches no constant makes
            // Enum.valueOf throw IllegalArgumentException.
            return Enum.valueOf(cl, str.trim());
        }

        @Override
        public String format(Object o) {
            // Writes name() rather than toString(), so any toString override has no effect on the
            // output.
            return ((Enum) o).name();
        }

        @Override
        public List<Conf.EnumItem> getEnumItems() {
            // Builds one item per constant, in the order getEnumConstants returns them.
            List<Conf.EnumItem> items = new ArrayList<Conf.EnumItem>();
            for (Object c : cl.getEnumConstants())
                items.add(new Conf.EnumItem(((Enum) c).name()));
            return items;
        }
    }

}

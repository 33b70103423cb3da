/*
 * Renders any object as JSON-like text by reflection, and parses JSON text into beans or lists
 * with Jackson. JsonObjectBuilder walks an object's declared fields from its runtime class up to,
 * but not including, Object. It sends each value by type to the array, map, iterable, string or
 * nested-object writers, and calls overridable hooks for every brace, bracket, colon and
 * separator. JsonReadableBuilder overrides only those hooks, adding tabs, spaces and newlines and
 * tracking nesting in its depth counter. Compact output shares one builder with no instance
 * fields, while each readable call makes its own builder because the counter changes during
 * output.
 */
package com.huawei.bsp.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class JsonUtil {

    private static final OssLog LOGGER = OssLogFactory.getLogger(JsonUtil.class);

    /**
     * The base builder has no instance fields, so this one instance serves every formatObject call
     * and writes only into the caller's StringBuilder.
     */
    private final static JsonObjectBuilder JSON_OBJECT_BUILDER = new JsonObjectBuilder();

    private JsonUtil() {
    }

    public static String formatObject(Object object) throws IllegalAccessException {
        return formatObject(new StringBuilder(), object).toString();
    }

    /**
     * Appends to the given builder and returns that same instance, so several outputs can be
     * chained into one buffer. A null object is written as the text null.
     */
    public static StringBuilder formatObject(StringBuilder sb, Object object) throws IllegalAccessException {
        JSON_OBJECT_BUILDER.appendObject(sb, object);
        return sb;
    }

    /**
     * Readable output starts at depth 0. The overloads taking deep start the indentation at that
     * many tabs instead.
     */
    public static String formatReadable(Object object) throws IllegalAccessException {
        return formatReadable(0, new StringBuilder(), object).toString();
    }

    public static String formatReadable(int deep, Object object) throws IllegalAccessException {
        return formatReadable(deep, new StringBuilder(), object).toString();
    }

    public static StringBuilder formatReadable(StringBuilder sb, Object object) throws IllegalAccessException {
        return formatReadable(0, sb, object);
    }

    /**
     * A fresh JsonReadableBuilder is needed on each call because its depth counter changes while
     * writing. Example: an object with int fields a=1 and b=2 at depth 0 yields {, newline, tab
     * "a" : 1, comma, newline, tab "b" : 2, newline, }, newline.
     */
    public static StringBuilder formatReadable(int deep, StringBuilder sb, Object object) throws IllegalAccessException {
        new JsonReadableBuilder(deep).appendObject(sb, object);
        return sb;
    }

    /**
     * Adds layout by overriding only the punctuation and traversal hooks of the base builder.
     * Hooks that end a line append a newline at once. The next separator or closing mark strips it
     * again with removeLastEnter when the line must go on, so no hook needs to know what follows
     * it.
     */
    static private class JsonReadableBuilder extends JsonObjectBuilder {

        /**
         * Number of tabs appendIndent writes. It is raised for the span of each nested object,
         * field list and map entry and lowered afterwards, so siblings share a level.
         */
        private int deep;

        protected JsonReadableBuilder(int deep) {
            this.deep = deep;
        }

        @Override
        protected void appendObject(StringBuilder sb, Object object, boolean isInternalUse) throws IllegalAccessException {
            if (isInternalUse) {
                deep++;
            }

            super.appendObject(sb, object, isInternalUse);

            if (isInternalUse) {
                deep--;
            }
        }

        @Override
        protected void appendFields(StringBuilder sb, boolean hasField, Class<?> type, Object object) throws IllegalAccessException {
            // Fields are indented one level more than their enclosing braces. The counter must be
            // restored before the closing brace is indented. A class level without fields writes
            // no newline, or the next level would take it for a field and add a separator.
            int length = sb.length();
            deep++;
            super.appendFields(sb, hasField, type, object);
            deep--;
            if (sb.length() > length) {
                appendNewLine(sb);
            }
        }

        @Override
        protected void appendField(StringBuilder sb, Object object, Field field) throws IllegalAccessException {
            appendIndent(sb);
            super.appendField(sb, object, field);
        }

        @Override
        protected void appendMapBody(StringBuilder sb, Map<?, ?> obj) throws IllegalAccessException {
            super.appendMapBody(sb, obj);
            appendNewLine(sb);
        }

        @Override
        protected void appendMapEntry(StringBuilder sb, Map.Entry<?, ?> entry) throws IllegalAccessException {
            // Map项多缩进一级
            deep++;
            appendIndent(sb);
            super.appendMapEntry(sb, entry);
            deep--;
        }

        @Override
        protected void appendColon(StringBuilder sb) {
            sb.append(' ');
            super.appendColon(sb);
            sb.append(' ');
        }

        @Override
        protected void appendFieldSeparator(StringBuilder sb) {
            removeLastEnter(sb, false);
            super.appendFieldSeparator(sb);
            appendNewLine(sb);
        }

        @Override
        protected void appendArraySeparator(StringBuilder sb) {
            removeLastEnter(sb, false);
            super.appendArraySeparator(sb);
            sb.append(' ');
        }

        @Override
        protected void appendLeftBrace(StringBuilder sb) {
            super.appendLeftBrace(sb);
            appendNewLine(sb);
        }

        @Override
        protected void appendRightBrace(StringBuilder sb) {
            removeLastEnter(sb, true);
            appendIndent(sb);
            super.appendRightBrace(sb);
            appendNewLine(sb);
        }

        @Override
        protected void appendLeftSquareBracket(StringBuilder sb) {
            super.appendLeftSquareBracket(sb);
            sb.append(' ');
        }

        @Override
        protected void appendRightSquareBracket(StringBuilder sb) {
            // Strips a nested object's trailing newline so the closing bracket follows the last
            // element on the same line.
            removeLastEnter(sb, false);
            sb.append(' ');
            super.appendRightSquareBracket(sb);
        }

        private void appendNewLine(StringBuilder sb) {
            sb.append('\n');
        }

        private void appendIndent(StringBuilder sb) {
            for (int i = 0; i < deep; i++) {
                sb.append('\t');
            }
        }

        /**
         * With twoEnters false, drops one trailing newline if there is one. With true, drops one
         * only when the text ends in two newlines in a row. An empty builder is left alone because
         * last is then -1.
         */
        private void removeLastEnter(StringBuilder sb, boolean twoEnters) {
            int last = sb.length() - 1;
            if (last >= 0 && (sb.charAt(last) == '\n')) {
                if (twoEnters) {
                    if (last > 0 && sb.charAt(last - 1) == '\n') {
                        sb.setLength(last);
                    }
                } else {
                    sb.setLength(last);
                }
            }
        }
    }

    /**
     * Writes compact output with no whitespace. The protected hooks are the points where layout
     * can be changed. The private type writers call those hooks, so overriding a hook changes
     * every value kind that uses it.
     */
    static private class JsonObjectBuilder {

        /**
         * Matches the literal this$ followed by one or more digits, e.g. this$0.
         */
        private final static Pattern THIS_FIELD = Pattern.compile("this\\$\\d+");

        protected void appendObject(StringBuilder sb, Object object) throws IllegalAccessException {
            appendObject(sb, object, false);
        }

        /**
         * Writes the runtime class's fields first, then each superclass's in turn. hasField is
         * true once anything follows the opening brace, so a superclass's first field gets a
         * separator when a subclass level wrote fields. A non-null value with no instance fields
         * comes out as an empty pair of braces. isInternalUse is not used here; it only tells
         * subclasses that the value is nested.
         */
        protected void appendObject(StringBuilder sb, Object object, boolean isInternalUse) throws IllegalAccessException {
            if (object == null) {
                sb.append("null");
            } else {
                appendLeftBrace(sb);
                int firstLength = sb.length();

                for (Class<?> type = object.getClass(); Object.class != type; type = type.getSuperclass()) {
                    appendFields(sb, sb.length() > firstLength, type, object);
                }

                appendRightBrace(sb);
            }
        }

        /**
         * setAccessible runs for every declared field, including those filtered out next, so
         * field.get can read private fields. Running it inside doPrivileged makes the call use
         * this class's own permissions when a security manager is installed.
         */
        protected void appendFields(StringBuilder sb, boolean hasField, Class<?> type, Object object) throws IllegalAccessException {
            Field[] fields = type.getDeclaredFields();
            for (final Field field : fields) {
                // 以特权方式设置字段可访问
                AccessController.doPrivileged(new PrivilegedAction<Void>() {
                    @Override
                    public Void run() {
                        field.setAccessible(true);
                        return null;
                    }
                });
                // 过滤掉不需要的字段(如this$0等)
                if (Modifier.isStatic(field.getModifiers())
                        || type.isAnonymousClass() && field.getType() == type.getEnclosingClass() && THIS_FIELD.matcher(field.getName()).matches()
                        || "jsonStringMemory".equals(field.getName())) {
                    // Skipped are static fields, fields named jsonStringMemory, and, in anonymous
                    // classes, a field typed as the enclosing class whose name matches THIS_FIELD.
                    continue;
                }

                // 添加键值对的分隔符
                if (hasField) {
                    // After the first field is written, hasField stays true for the rest of this
                    // class level, so later fields get a separator even when the caller passed
                    // false.
                    appendFieldSeparator(sb);
                } else {
                    hasField = true;
                }

                // 将<key, value>对添加到当前json字段中
                appendField(sb, object, field);
            }
        }

        /**
         * 添加一个<key, value>json字段
         */
        protected void appendField(StringBuilder sb, Object object, Field field) throws IllegalAccessException {
            // 添加key
            sb.append('\"').append(field.getName()).append('\"');

            // 添加key、value间的冒号
            appendColon(sb);

            // 获取字段值value
            Object value = field.get(object);

            // 将value添加到field中
            if (value instanceof boolean[]) {
                // Primitive arrays need their own branches because they are not Object[]. Without
                // them, appendOtherValue would hand them to appendObject, which writes only empty
                // braces.
                appendBooleanArray(sb, (boolean[])value);
            } else if (value instanceof byte[]) {
                appendByteArray(sb, (byte[])value);
            } else if (value instanceof char[]) {
                appendCharArray(sb, (char[])value);
            } else if (value instanceof double[]) {
                appendDoubleArray(sb, (double[])value);
            } else if (value instanceof float[]) {
                appendFloatArray(sb, (float[])value);
            } else if (value instanceof int[]) {
                appendIntArray(sb, (int[])value);
            } else if (value instanceof long[]) {
                appendLongArray(sb, (long[])value);
            } else if (value instanceof short[]) {
                appendShortArray(sb, (short[])value);
            } else {
                appendOtherValue(sb, value);
            }
        }

        /**
         * Used for elements of arrays and iterables and for map keys and values. It dispatches the
         * same way as appendField, so nested primitive arrays, such as the rows of an int[][], are
         * written as arrays.
         */
        private void appendValue(StringBuilder sb, Object value) throws IllegalAccessException {
            if (value instanceof boolean[]) {
                appendBooleanArray(sb, (boolean[])value);
            } else if (value instanceof byte[]) {
                appendByteArray(sb, (byte[])value);
            } else if (value instanceof char[]) {
                appendCharArray(sb, (char[])value);
            } else if (value instanceof double[]) {
                appendDoubleArray(sb, (double[])value);
            } else if (value instanceof float[]) {
                appendFloatArray(sb, (float[])value);
            } else if (value instanceof int[]) {
                appendIntArray(sb, (int[])value);
            } else if (value instanceof long[]) {
                appendLongArray(sb, (long[])value);
            } else if (value instanceof short[]) {
                appendShortArray(sb, (short[])value);
            } else {
                appendOtherValue(sb, value);
            }
        }

        /**
         * Order matters. Object[] is tested first so object arrays are not written as objects, and
         * Map comes before Iterable so a type that is both is written as a map. Anything
         * unmatched, null included, goes to appendObject, which writes null or recurses into the
         * value's fields with isInternalUse true.
         */
        private void appendOtherValue(StringBuilder sb, Object value) throws IllegalAccessException {
            if (value instanceof Object[]) {
                appendObjectArray(sb, (Object[])value);
            } else if (value instanceof Boolean || value instanceof Number) {
                sb.append(value);
            } else if (value instanceof Character) {
                sb.append('\'').append(value).append('\'');
            } else if (value instanceof String) {
                appendStringValue(sb, (String)value);
            } else if (value instanceof Enum<?>) {
                // Enums are written by name(), not by their fields, so a toString override does
                // not change the output.
                sb.append('\"').append(((Enum<?>)value).name()).append('\"');
            } else if (value instanceof Map<?, ?>) {
                appendMap(sb, (Map<?, ?>)value);
            } else if (value instanceof Iterable<?>) {
                appendIterable(sb, (Iterable<?>)value);
            } else {
                appendObject(sb, value, true);
            }
        }

        /**
         * Escapes the double quote, the backslash and the five control characters listed, using
         * short escapes. Every other character is copied as it is. E.g. the characters a, tab, b
         * become a quote, a, backslash, t, b, a quote.
         */
        private void appendStringValue(StringBuilder sb, String string) {
            sb.append('\"');
            for (char c : string.toCharArray()) {
                switch (c) {
                    case '\"':
                        sb.append('\\').append('\"');
                        break;
                    case '\\':
                        sb.append('\\').append('\\');
                        break;
                    case '\b':
                        sb.append('\\').append('b');
                        break;
                    case '\t':
                        sb.append('\\').append('t');
                        break;
                    case '\n':
                        sb.append('\\').append('n');
                        break;
                    case '\f':
                        sb.append('\\').append('f');
                        break;
                    case '\r':
                        sb.append('\\').append('r');
                        break;
                    default:
                        sb.append(c);
                        break;
                }
            }
            sb.append('\"');
        }

        /**
         * Each primitive array writer follows one pattern. It calls the separator hook before
         * every element except index 0 and uses StringBuilder's own number and boolean formatting.
         * An empty array writes only the two bracket hooks.
         */
        private void appendBooleanArray(StringBuilder sb, boolean[] array) {
            appendLeftSquareBracket(sb);

            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    appendArraySeparator(sb);
                }
                sb.append(array[i]);
            }

            appendRightSquareBracket(sb);
        }

        private void appendByteArray(StringBuilder sb, byte[] array) {
            appendLeftSquareBracket(sb);

            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    appendArraySeparator(sb);
                }
                sb.append(array[i]);
            }

            appendRightSquareBracket(sb);
        }

        private void appendCharArray(StringBuilder sb, char[] array) {
            appendLeftSquareBracket(sb);

            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    appendArraySeparator(sb);
                }
                sb.append(array[i]);
            }

            appendRightSquareBracket(sb);
        }

        private void appendDoubleArray(StringBuilder sb, double[] array) {
            appendLeftSquareBracket(sb);

            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    appendArraySeparator(sb);
                }
                sb.append(array[i]);
            }

            appendRightSquareBracket(sb);
        }

        private void appendFloatArray(StringBuilder sb, float[] array) {
            appendLeftSquareBracket(sb);

            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    appendArraySeparator(sb);
                }
                sb.append(array[i]);
            }

            appendRightSquareBracket(sb);
        }

        private void appendIntArray(StringBuilder sb, int[] array) {
            appendLeftSquareBracket(sb);

            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    appendArraySeparator(sb);
                }
                sb.append(array[i]);
            }

            appendRightSquareBracket(sb);
        }

        private void appendLongArray(StringBuilder sb, long[] array) {
            appendLeftSquareBracket(sb);

            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    appendArraySeparator(sb);
                }
                sb.append(array[i]);
            }

            appendRightSquareBracket(sb);
        }

        private void appendShortArray(StringBuilder sb, short[] array) {
            appendLeftSquareBracket(sb);

            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    appendArraySeparator(sb);
                }
                sb.append(array[i]);
            }

            appendRightSquareBracket(sb);
        }

        /**
         * Elements go through appendValue, so null elements print as null and nested arrays, maps
         * and objects are expanded.
         */
        private void appendObjectArray(StringBuilder sb, Object[] array) throws IllegalAccessException {
            appendLeftSquareBracket(sb);

            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    appendArraySeparator(sb);
                }
                appendValue(sb, array[i]);
            }

            appendRightSquareBracket(sb);
        }

        /**
         * Empty maps skip appendMapBody, so the readable subclass's extra newline is not added
         * between the braces.
         */
        private void appendMap(StringBuilder sb, Map<?, ?> obj) throws IllegalAccessException {
            appendLeftBrace(sb);
            if (!obj.isEmpty()) {
                appendMapBody(sb, obj);
            }
            appendRightBrace(sb);
        }

        /**
         * A separator comes before an entry only once the body has grown. This works because every
         * entry writes at least its key and a colon. Entries follow the map's own iteration order.
         */
        protected void appendMapBody(StringBuilder sb, Map<?, ?> obj) throws IllegalAccessException {
            int firstLength = sb.length();
            for (Map.Entry<?, ?> entry : obj.entrySet()) {
                if (sb.length() > firstLength) {
                    appendFieldSeparator(sb);
                }
                appendMapEntry(sb, entry);
            }
        }

        /**
         * Keys also go through appendValue, so a String key is quoted and escaped, a numeric key
         * is written bare, and any other object key is expanded field by field.
         */
        protected void appendMapEntry(StringBuilder sb, Map.Entry<?, ?> entry) throws IllegalAccessException {
            appendValue(sb, entry.getKey());
            appendColon(sb);
            appendValue(sb, entry.getValue());
        }

        /**
         * The separator test uses buffer growth, as appendMapBody does. Every element writes at
         * least null, so each element after the first gets a separator. An empty iterable writes
         * just the two bracket hooks.
         */
        private void appendIterable(StringBuilder sb, Iterable<?> obj) throws IllegalAccessException {
            appendLeftSquareBracket(sb);
            if (obj.iterator().hasNext()) {
                int firstLength = sb.length();
                for (Object value : obj) {
                    if (sb.length() > firstLength) {
                        appendArraySeparator(sb);
                    }
                    appendValue(sb, value);
                }
            }
            appendRightSquareBracket(sb);
        }

        /**
         * Each compact hook writes one character; JsonReadableBuilder wraps them with spacing.
         */
        protected void appendColon(StringBuilder sb) {
            sb.append(':');
        }

        protected void appendFieldSeparator(StringBuilder sb) {
            sb.append(',');
        }

        protected void appendArraySeparator(StringBuilder sb) {
            sb.append(',');
        }

        protected void appendLeftBrace(StringBuilder sb) {
            sb.append('{');
        }

        protected void appendRightBrace(StringBuilder sb) {
            sb.append('}');
        }

        protected void appendLeftSquareBracket(StringBuilder sb) {
            sb.append('[');
        }

        protected void appendRightSquareBracket(StringBuilder sb) {
            sb.append(']');
        }
    }

    /**
     * 将Json数据映射为JavaBean
     * @param string Json数据的字符串
     * @param clazz 类对象
     * @return T
     */
    public static <T>T parseJsonToJava(String string , Class<T> clazz){
        // A new ObjectMapper is built on each call. Jackson's parse and mapping errors are
        // IOExceptions, so malformed or mismatched input is logged with its text and gives a null
        // result; callers must handle null.
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.readValue(string , clazz);
        } catch (IOException e) {
            LOGGER.error("read "+ string + "fail!");
        }
        return null ;
    }

    /***********************************************************************
     * Function: parseJsonToJavaList
     * Description: 将Json格式的List转换为Java格式的ArrayList
     * @param string Json格式的List字符串
     * @param clazz ArrayList元素的类对象
     * @return java.util.List<T>
     ***********************************************************************/
    public static <T> List<T> parseJsonToJavaList(String string, Class<T> clazz){
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // The parametric type ArrayList of clazz tells Jackson the element type, so elements
            // are built as clazz instances rather than generic maps. Failure is logged and yields
            // null, as in parseJsonToJava.
            return objectMapper.readValue(string, objectMapper.getTypeFactory().constructParametricType(ArrayList.class,clazz));
        } catch (IOException e) {
            LOGGER.error("convert "+ string +"fail!");
        }
        return null ;
    }

}

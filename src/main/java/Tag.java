/*
 * Turns a list of text fragments, each either a whole tag such as <a x=1> or plain text, into a
 * list of Tag objects and decoded strings. The private constructor classifies one fragment as a
 * start, end or empty tag and splits its lower-cased name from its attributes. parseTags drives
 * it, skips fragments inside comments and tracks nesting in a table from depth to open tag. It
 * keeps an end tag only when it closes the tag open at the current depth. Text fragments pass
 * through decodeEntities, which drops every '$' and resolves & … ; sequences through TextUtil.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * XML 标签解析器，解析出请求的标签，包括属性.
 */
public final class Tag {
    /** 标签名称，已经执行 trim() 并转为小写 */
    private String name = "";

    /**
     * Null for tags without attributes, in which case getAttribute returns null for any key.
     */
    private Hashtable attributes = null;

    /** 0:不是标签; 1:开始标签; 2:闭合标签; 3:空标签. */
    private int state = 0;

    /** 1:表示开始标签; 2:表示闭合标签; 3:表示空标签. */
    private static final int START_STATE = 1;

    private static final int END_STATE = 2;

    private static final int QUICKEND_STATE = 3;

    public Tag() {
        super();
    }

    private Tag(String text) {
        this();
        // A fragment counts as a tag only if it starts with '<' and ends with '>'; otherwise the
        // whole text becomes the name and state stays 0. parseTags skips empty fragments before
        // they reach this point.
        int first = text.charAt(0);
        int spaceIndex;
        int equalsIndex;
        if ((first != '<') || (text.charAt(text.length() - 1) != '>')) {
            name = text;
            return;
        }
        String body = text.substring(1, text.length() - 1);
        // For example, "</B>" gives name b with END_STATE, "<br/>" gives br with QUICKEND_STATE,
        // and "<p>" gives p with START_STATE.
        if (body.charAt(0) == '/') {
            body = body.substring(1).trim();
            state = END_STATE;
        } else if (body.charAt(body.length() - 1) == '/') {
            body = body.substring(0, body.length() - 1).trim();
            state = QUICKEND_STATE;
        } else {
            body = body.trim();
            state = START_STATE;
        }
        // Without a space, the whole body is the name.
        if ((spaceIndex = body.indexOf(' ')) < 0) {
            name = body.toLowerCase();
            return;
        }
        String rest = body.substring(spaceIndex + 1).trim();
        body = body.substring(0, spaceIndex).trim();
        // Attributes are split at each '='. Quoted values run to the matching quote and unquoted
        // ones run to the next space. For example, a="x y" b=2 gives a as x y, then b as 2 with
        // nothing left over. Keys keep their case, unlike the name.
        for (attributes = new Hashtable(); (equalsIndex = rest.indexOf('=')) >= 0;) {
            String key = rest.substring(0, equalsIndex).trim();
            String valueText = rest.substring(equalsIndex + 1).trim();
            int end;
            String value;
            if (valueText.charAt(0) == '"') {
                end = valueText.indexOf('"', 1);
                value = valueText.substring(1, end);
            } else if (valueText.charAt(0) == '\'') {
                end = valueText.indexOf('\'', 1);
                value = valueText.substring(1, end);
            } else {
                end = valueText.indexOf(' ');
                if (end == -1) {
                    // 最后一个未加引号的属性值：取到结尾
                    end = valueText.length() - 1;
                    value = valueText;
                } else {
                    value = valueText.substring(0, end);
                }
            }
            rest = valueText.substring(end + 1).trim();
            attributes.put(key, value);
        }
        // The name is lower-cased here, as on the no-attribute path.
        body = body.substring(0, spaceIndex).trim().toLowerCase();
        name = body;
    }

    public final String getName() {
        return name;
    }

    public final String getAttribute(String s) {
        // Returns null both when the tag has no attributes and when the key is absent; keys are
        // case-sensitive.
        if (attributes == null) {
            return null;
        }
        Object obj;
        if ((obj = attributes.get(s)) == null) {
            return null;
        }
        return (String) obj;
    }

    public final int getState() {
        return state;
    }

    public final String toString() {
        StringBuffer stringbuffer;
        stringbuffer = new StringBuffer(new StringBuffer("Tag name=<").append(name).append("> state = ").append(state).toString());
        if (attributes != null) {
            Enumeration enumeration = attributes.keys();
            while (enumeration.hasMoreElements()) {
                String s = (String) enumeration.nextElement();
                stringbuffer.append(new StringBuffer("\n\t").append(s).append("=[").append((String) attributes.get(s)).append("]").toString());
            }
        }
        return stringbuffer.toString();
    }

    /**
     * 将输入文本解析为标签和字符串.
     *
     * @param vector 输入的文本片段
     * @return A <code>Vector</code> whose elements are <code>Strings</code> and Tag objects.
     */
    public static Vector parseTags(Vector vector) throws Exception {
            // Maps each depth to the tag opened there; entries are overwritten by later tags at
            // the same depth, never removed.
            Hashtable hashtable = new Hashtable();
            Vector result = new Vector();
            // Starting at -1 stores the first start tag at depth 0.
            int depth = -1;
            boolean inComment = false;
            Enumeration enumeration = vector.elements();
            while (enumeration.hasMoreElements()) {
                Object obj;
                String item;
                if ((obj = enumeration.nextElement()) == null) item = ""; else item = (String) obj;
                if (item.length() == 0) continue;
                // 跳过XML注释
                if(item.startsWith("<!--")){
                    inComment = true;
                }
                if(inComment){
                    if(item.endsWith("-->")){
                        inComment = false;
                    }
                    continue;
                }

                Tag tag;
                if ((tag = new Tag(item)).state != 0) {
                    if (tag.state == Tag.START_STATE) {
                        depth++;
                        hashtable.put(new Integer(depth), tag);
                        result.addElement(tag);
                    } else if (tag.state == Tag.END_STATE) {
                        // An end tag with nothing recorded at the current depth throws. For
                        // example, input that begins with </a> finds no entry at depth -1 and
                        // raises an Exception naming a.
                        if (hashtable.get(new Integer(depth)) == null) {
                            throw new Exception(new StringBuffer(" attempted close of </").append(tag.name).append("> at root level").toString());
                        }
                        Tag openTag;
                        // A mismatched end tag is dropped and depth does not change, so after
                        // <a><b> an </a> leaves depth 1 with b still open.
                        if (tag.name.equals((openTag = (Tag) hashtable.get(new Integer(depth))).name)) {
                            depth--;
                            result.addElement(tag);
                        }
                    } else if (tag.state == Tag.QUICKEND_STATE) result.addElement(tag);
                } else {
                    // Only plain text is entity-decoded; tags are kept as parsed.
                    result.addElement(new String(decodeEntities(item)));
                }
            }
            return result;
    }

    // 在转换之前先去除 '$'
    public static String decodeEntities(String s) {

        // Every '$' is removed first, so "a$b" becomes "ab" before any entity is read.
        while (true) {
            int k = s.indexOf("$");
            if (k >= 0) {
                s = new StringBuffer(String.valueOf(s.substring(0, k))).append(s.substring(k + 1)).toString();
            } else {
                break;
            }
        }

        String initial;
        StringBuffer result;
        StringBuffer entity;
        int length;
        boolean inEntity;
        initial = "";
        result = new StringBuffer(initial);
        entity = new StringBuffer(initial);
        length = s.length();
        inEntity = false;
        // Characters from '&' through the next ';' are collected and passed to TextUtil; a hex
        // form starting with &#x goes through decodeNumericEntities first.
        for (int index = 0; index < length; index++) {
            char c = s.charAt(index);

            // While inside an entity every character is collected, so a second '&' before ';'
            // joins the same entity text.
            if (inEntity) {
                entity.append(c);
                if (c == ';') {
                    String entityText = entity.toString();
                    if (entityText.startsWith("&#x")) {
                        entityText = TextUtil.decodeNumericEntities(entityText);
                    }
                    result.append(TextUtil.decodeHtmlEntities(entityText));
                    inEntity = false;
                }
            } else if (c == '&') {
                entity = new StringBuffer();
                entity.append(c);
                inEntity = true;
            } else {
                result.append(c);
            }
        }
        if (inEntity) result.append(entity.toString());   // '&' without ';': plain text

        return result.toString();
    }
}

/*
 * Holds one query reply; reset empties both vectors in place and restores each field's start
 * value, so one instance can be reused.
 */
import java.util.Vector;

/**
 * 查询响应结果，可通过 reset() 清空
 */
public final class QueryResult {

    public short code = 0;
    public String message = "";
    public String listId = "0";

    public Vector items = new Vector();
    public Vector extras = new Vector();

    public int version = 0;

    public final void reset() {
        // 清空缓存
        items.removeAllElements();
        extras.removeAllElements();

        code = 0;
        message = "";
        listId = "0";
        version = 0;
    }


}

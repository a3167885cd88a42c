package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** A user of the stand-in backend (see StubServer); tests may read and change every field. */
public class User {
    public String id, tel, passwordHash, name, birthday, headPortrait, qqOpenid, unionid, nowBookID, nowBookType;
    public int sex;
    /** grade-book id -> shelf record id (sent as addedBookID) */
    public final Map<String, String> shelf = new LinkedHashMap<>();
    /** grade-book id -> current level id */
    public final Map<String, String> nowLevel = new HashMap<>();
    /** word id -> times practised */
    public final Map<String, Integer> practiceNum = new HashMap<>();
    /** reviewType + ":" + word id -> "right" or "wrong" */
    public final Map<String, String> review = new HashMap<>();
    /** day "yyyy-MM-dd" -> ids of the words practised / reviewed that day */
    public final Map<String, Set<String>> practiceDays = new TreeMap<>(), reviewDays = new TreeMap<>();
    /** wrong answers as sent by saveUserReviewWrongWord, with their time */
    public final List<JSONObject> wrongLog = new ArrayList<>();
}

package stubserver;

import java.util.HashSet;
import java.util.Set;

/** A group buy of the stand-in backend (see StubServer); members are user ids, added only by tests. */
public class Group {
    public String id, bookID, img, title;
    public int minNum, maxNum, buySum;
    public double groupPrice;
    /** deadline in milliseconds since the epoch */
    public long endingTime;
    public final Set<String> members = new HashSet<>();

    public boolean isOpen() {
        return endingTime > System.currentTimeMillis() && buySum < maxNum;
    }
}

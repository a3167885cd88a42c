package stubserver;

/**
 * An order of the stand-in backend (see StubServer). The server never sets paid; only a test may,
 * and then every level of the order's grade book counts as bought for its user.
 */
public class Order {
    public String id, userID, bookID, prepayID;
    public double amount;
    public boolean paid;
}

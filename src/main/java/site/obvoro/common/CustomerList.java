package site.obvoro.common;

import java.util.List;

/**
 * The companies that have pages of their own made to order, by the customer they belong to. This
 * installation serves none of them, so each list is empty.
 */
public class CustomerList {

    /** The companies that build their part codes with no separator between the spec codes. */
    public static List<String> CustomerWeiPaiList() {
        return List.of();
    }

    /** The companies whose customer service (CSM) documents count in the part's MRP detail. */
    public static List<String> langWangCsmCorpNos() {
        return List.of();
    }
}

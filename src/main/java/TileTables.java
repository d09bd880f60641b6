/**
 * Holds three static lists of tile ids, named primary, secondary and collision, with no behaviour
 * of their own.
 */
class TileTables {
    static final int[] primaryIds = {
        1, 2, 5, 7, 9, 10, 11, 12, 13, 14
    };
    static final int[] secondaryIds = {
        5, 8, 9, 10, 11, 12, 13, 14, 23
    };
    static final int[] collisionIds = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 20, 21, 22, 23, 24, 25,
        46, 47, 48, 49, 60, 61, 64, 65, 66, 67, 104, 105, 106, 107, 115, 117
    };
}

/*
 * Checks that GDRCalculator, built for 12 samples and run through distance-matrix generation and
 * the CDR/GDR calculation, yields two categories whose member counts cover every sample pair once
 * and whose CDR values are finite.
 */
package willow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GDRCalculatorTest {
    @Test
    void timingRunCountsEachPairOnceInEachCategory() throws Exception {
        int n = 12;
        GDRCalculator calculator = new GDRCalculator(n, 2, 5);
        calculator.generateDistMatrix();
        calculator.calcCDRGDR("");
        assertEquals(2, calculator.willowCategoriesSet.getNoOfCategories());
        for (WillowCategory wCat : calculator.willowCategoriesSet.getWillowCategories()) {
            // Within counts are added once and between counts halved, so the test requires their
            // sum to equal the 12 * 11 / 2 = 66 unordered pairs.
            assertEquals(n * (n - 1) / 2, wCat.getWithinCategoryMemberCount() + wCat.getBetweenCategoryMemberCount() / 2);
            assertTrue(Double.isFinite(wCat.calcCDR()), wCat.getCategoryName());
        }
    }
}

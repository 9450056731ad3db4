/*
 * Checks IdGenerator.convertToBase62: 0 gives "A", 1 gives "B", 61 gives "0", and 62 = 1×62 + 0
 * gives the two digits "BA".
 */
package monterey.util;

import org.testng.Assert;
import org.testng.annotations.Test;

public class IdGeneratorTest {
    @Test
    public void testConvertToBase62() throws Exception {
        Assert.assertEquals(IdGenerator.convertToBase62(0), "A");
        Assert.assertEquals(IdGenerator.convertToBase62(1), "B");
        Assert.assertEquals(IdGenerator.convertToBase62(61), "0");
        Assert.assertEquals(IdGenerator.convertToBase62(62), "BA");

    }
}

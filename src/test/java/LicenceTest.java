/*
 * Checks that after start with the shipped descriptor, the canvas's licenseStatus field holds 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LicenceTest
{
    @Test
    public void theShippedDescriptorGivesNoLicence() throws Exception
    {
        Play.start();
        Play.await(2);
        assertEquals(0, Play.field("licenseStatus"));
    }
}

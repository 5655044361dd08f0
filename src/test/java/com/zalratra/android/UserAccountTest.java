/*
 * Checks that UserAccount keeps its values across instances. After clearStored(), getInstance()
 * gives a logged-out account with non-null nric, program and allowChat. Values set on it and saved
 * with saveAndReset() come back from the next getInstance().
 */
package com.zalratra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.zalratra.android.model.UserAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {

    @Test
    public void storedAccountIsReadBackByANewGetInstance() {
        UserAccount.clearStored();
        UserAccount blank = UserAccount.getInstance();
        assertFalse(blank.loggedIn);
        assertNotNull(blank.nric);
        assertNotNull(blank.program);
        assertNotNull(blank.allowChat);

        blank.nric = "S1234567A";
        blank.loggedIn = true;
        blank.program.id = 1;
        blank.saveAndReset();

        UserAccount read = UserAccount.getInstance();
        // A different object proves the values were not simply read from the instance they were
        // set on.
        assertNotSame(blank, read);
        assertTrue(read.loggedIn);
        assertEquals("S1234567A", read.nric);
        assertEquals(1, read.program.id);
    }
}

/*
 * Checks BabyMedalRepo.getAgeMilestones, whose keys are month counts as text, against birthdays
 * computed from today, so the expectations hold on any run date.
 */
package app.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The age milestones that decide which medals the baby profile shows */
@RunWith(RobolectricTestRunner.class)
public class BabyMedalRepoTest {

    @Test
    public void milestonesReachedSoFarAreKeyedByMonthCount() {
        // Four months and two days old: months 1 to 4 are reached and 3.5 as well, five keys in
        // all, while 4.5 is not yet.
        String birth = LocalDate.now().minusMonths(4).minusDays(2).toString();
        assertEquals(new HashSet<>(Arrays.asList("3.5", "1.0", "2.0", "3.0", "4.0")),
                BabyMedalRepo.INSTANCE.getAgeMilestones(birth).keySet());
    }

    @Test
    public void futureOrUnreadableBirthdayReachesNone() {
        assertTrue(BabyMedalRepo.INSTANCE.getAgeMilestones(LocalDate.now().plusDays(3).toString()).isEmpty());
        // A date written with slashes instead of ISO dashes is not read, so no milestone is
        // reached.
        assertTrue(BabyMedalRepo.INSTANCE.getAgeMilestones("2024/01/01").isEmpty());
    }
}

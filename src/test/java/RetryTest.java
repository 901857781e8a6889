import org.junit.Test;

/** A lost race: the player stays on the grid, the rivals finish, 36 -> 12; retry (2067) restarts it. */
public class RetryTest {

    @Test
    public void aLostRaceOffersARetry() throws Exception {
        Host.startToMenu();
        Host.pick(2239);
        Host.await(29, 40000);
        Host.await(36, 150000);
        Host.await(12, 10000);
        Host.pick(2067);
        Host.await(28, 10000);
    }
}

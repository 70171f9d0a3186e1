package com.jalrorel.game.montezuma2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Market, GPGS and the demo with the stand-ins of stubs/: nothing is bought, nobody signs in and
 * the trial limit holds. A paid store answer comes only from Paid, which lies here.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/** A store answer only a test gives. */
	static class Paid extends BillingResult {
		Paid(int code) {
			super(code, "test");
		}
	}

	/** Records that the app was asked to end instead of ending it. */
	static class Ending extends Gamelet {
		boolean ended;

		protected void destroyApp(boolean unconditional) {
			ended = true;
		}
	}

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppCtrl.context = activity;
		StringManager.setProperty("MT3", "1");
		Game.AM_PURCHASES.removeAllElements();
		Game.androidMarket = Market.getInstance().init(new String[] {"goods_3", "level_5"}, new int[] {0, 0}) ? "*" : null;
	}

	/** The game keeps these in static fields; later tests start it afresh. */
	@After
	public void tearDown() {
		Game.AM_PURCHASES.removeAllElements();
		Game.androidMarket = null;
		Game.quest = null;
		Game.ECAP = false;
		Gamelet.instance = null;
	}

	@Test
	public void aBuyThroughTheMarketCreditsNothing() {
		assertEquals("*", Game.androidMarket);
		Game.androidMarketShop(3);
		Game.androidMarketShop(105);
		AppCtrl.demoPurchase();
		Market.getInstance().restorePurchases();
		// Market keeps reconnecting; every try is refused.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertTrue(Game.AM_PURCHASES.isEmpty());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The same check sees a purchase once the store reports one.
		Market.getInstance().lastProductSKU = "goods_3";
		Market.getInstance().onPurchasesUpdated(new Paid(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
		assertEquals(1, Game.AM_PURCHASES.size());
	}

	@Test
	public void theQuestStopsAtTheTrialLimit() throws Exception {
		Ending app = new Ending();
		Game.quest = new Map(0);
		Game.quest.level = 6; // TRLPL unset: levels 0-5 are the trial
		// Even a store answer for the full version leaves the demo: Market hands on no such product.
		Market.getInstance().lastProductSKU = "full_version";
		Market.getInstance().onPurchasesUpdated(new Paid(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
		assertTrue(AppCtrl.isDemoVersion());

		// The ECAP demo goes back to the menu instead of starting the level (no profile exists
		// here, so the save on the way is skipped).
		Game.ECAP = true;
		Game.pokazPuzz = true;
		Field toGame = Map.class.getDeclaredField("toGame");
		toGame.setAccessible(true);
		toGame.setInt(Game.quest, 6);
		Game.quest.process();
		Game.pokazPuzz = false;
		assertNull(Game.quest.match3);
		assertEquals(-1, toGame.getInt(Game.quest));
		assertFalse(app.ended);
		// Without ECAP the app ends before the level starts: JobPurchaseTest plays that.
	}

	private static Snapshot snapshot(final String name) {
		return new Snapshot() {
			public SnapshotMetadata getMetadata() {
				return new SnapshotMetadata() {
					public String getUniqueName() {
						return name;
					}

					public long getLastModifiedTimestamp() {
						return 0;
					}
				};
			}

			public SnapshotContents getSnapshotContents() {
				return null;
			}
		};
	}

	/** Opens at once and commits when the test says. */
	static class Cloud extends SnapshotsClient {
		final TaskCompletionSource<SnapshotMetadata> commit = new TaskCompletionSource<>();

		public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound) {
			return Tasks.forResult(null);
		}

		public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
			return commit.getTask();
		}
	}

	@Test
	public void saveGamesOfOneNameWaitForEachOther() {
		SnapshotCoordinator c = SnapshotCoordinator.getInstance();
		Cloud cloud = new Cloud();
		assertTrue(c.open(cloud, "one", true).isSuccessful());
		assertFalse(c.open(cloud, "one", true).isSuccessful());
		assertTrue(c.open(cloud, "two", true).isSuccessful());
		Task<Result> first = c.waitForClosed("one");
		Task<Result> second = c.waitForClosed("one");
		c.commitAndClose(cloud, snapshot("one"), new SnapshotMetadataChange.Builder().build());
		assertFalse(first.isSuccessful());
		// A failed commit closes the name too; each waiter gets it in turn.
		first.addOnSuccessListener(r -> c.open(cloud, "one", true));
		cloud.commit.setException(new Exception("offline"));
		assertTrue(first.isSuccessful());
		assertFalse(second.isSuccessful());
		c.setClosed("one");
		assertTrue(second.isSuccessful());
		// The stand-in's open fails, and a failed open leaves the name closed.
		assertFalse(c.open(new SnapshotsClient() {}, "three", true).isSuccessful());
		assertTrue(c.waitForClosed("three").isSuccessful());
		assertFalse(c.discardAndClose(cloud, snapshot("two"), true).isSuccessful());
		assertTrue(c.waitForClosed("two").isSuccessful());
	}
}

/*
 * Keeps one static set of fallback networks and drives them. notifyStart, notifyStop and
 * notifyDestroy forward the activity's lifecycle to each network field that is set, in one fixed
 * order, skipping nulls. startNextFallback advances a shared index to pick a network, links the
 * chosen one back to this manager, finds its target view under the given view by layout id, and
 * asks whether it can show there. resetFallbackIndex returns the index to 0 so the next pick
 * starts at 1. All state is static, so every instance shares one index and one set of networks.
 */
package com.app.tonosdellamada;

import android.app.Activity;
import android.view.View;

public final class FallbackManager implements FallbackController {
    /**
     * When false, the selection loop below never stops on a candidate.
     */
    private static final boolean testModeEnabled = false;
    private static final boolean debugEnabled = false;
    /**
     * Upper bound for the selection loop: Math.max(0, 9) = 9 with test mode off, and still 9 with
     * it on, since 9 exceeds 1.
     */
    private static final int maxFallbackIndex = Math.max(testModeEnabled ? 1 : 0, 9);
    /**
     * All slots start at -1 except fallbackSlot6, which starts at 0.
     */
    private static int fallbackSlot1 = -1;
    private static int fallbackSlot2 = -1;
    private static int fallbackSlot3 = -1;
    private static int fallbackSlot4 = -1;
    private static int fallbackSlot5 = -1;
    private static int fallbackSlot6 = 0;
    private static int fallbackSlot7 = -1;
    private static int fallbackSlot8 = -1;
    private static int fallbackSlot9 = -1;
    private static int fallbackSlot10 = -1;
    private static int fallbackSlot11 = -1;
    private static int fallbackSlot12 = -1;
    private static int fallbackSlot13 = -1;
    private static int fallbackSlot14 = -1;
    private static int fallbackSlot15 = -1;
    private static int fallbackSlot16 = -1;
    private static int fallbackSlot17 = -1;
    private static int fallbackSlot18 = -1;
    private static int fallbackSlot19 = -1;
    private static int fallbackSlot20 = -1;
    private static int fallbackSlot21 = -1;
    private static int fallbackSlot22 = -1;
    private static int fallbackSlot23 = -1;
    private static int fallbackSlot24 = -1;
    private static int fallbackSlot25 = -1;
    private static int fallbackSlot26 = -1;
    private static int fallbackSlot27 = -1;
    private static int fallbackSlot28 = -1;
    private static boolean fallbackEnabled = false;
    /**
     * Starts at 0 as a static int; each startNextFallback call with a non-null view raises it by
     * one, and resetFallbackIndex sets it back to 0.
     */
    private static int currentFallbackIndex;
    /**
     * One static field per network; each stays null until assigned, and every notify method skips
     * a null field.
     */
    private static FallbackNetworkOne fallbackNetworkOne;
    private static FallbackNetworkThree fallbackNetworkThree;
    private static FallbackNetworkEight fallbackNetworkEight;
    private static FallbackNetworkNine fallbackNetworkNine;
    private static NoopFallbackNetworkA fallbackNoopA;
    private static FallbackNetworkTwo fallbackNetworkTwo;
    private static FallbackNetworkFive fallbackNetworkFive;
    private static FallbackNetworkFour fallbackNetworkFour;
    private static FallbackNetworkSeven fallbackNetworkSeven;
    private static NoopFallbackNetworkC fallbackNoopC;
    private static NoopFallbackNetworkD fallbackNoopD;
    private static NoopFallbackNetworkE fallbackNoopE;
    private static FallbackNetworkSix fallbackNetworkSix;
    private static NoopFallbackNetworkB fallbackNoopB;

    /**
     * Calls onStart on each set network in the order One, Two, Three, NoopA, Four, Five, Six,
     * NoopD, Seven, NoopE, Eight, NoopC, NoopB, Nine. notifyStop and notifyDestroy use the same
     * order, so a new network must be added to all three in the same place to keep them in step.
     */
    static void notifyStart(Activity activity) {
        if (fallbackNetworkOne != null) {
            fallbackNetworkOne.onStart(activity);
        }
        if (fallbackNetworkTwo != null) {
            fallbackNetworkTwo.onStart(activity);
        }
        if (fallbackNetworkThree != null) {
            fallbackNetworkThree.onStart(activity);
        }
        if (fallbackNoopA != null) {
            fallbackNoopA.onStart(activity);
        }
        if (fallbackNetworkFour != null) {
            fallbackNetworkFour.onStart(activity);
        }
        if (fallbackNetworkFive != null) {
            fallbackNetworkFive.onStart(activity);
        }
        if (fallbackNetworkSix != null) {
            fallbackNetworkSix.onStart(activity);
        }
        if (fallbackNoopD != null) {
            fallbackNoopD.onStart(activity);
        }
        if (fallbackNetworkSeven != null) {
            fallbackNetworkSeven.onStart(activity);
        }
        if (fallbackNoopE != null) {
            fallbackNoopE.onStart(activity);
        }
        if (fallbackNetworkEight != null) {
            fallbackNetworkEight.onStart(activity);
        }
        if (fallbackNoopC != null) {
            fallbackNoopC.onStart(activity);
        }
        if (fallbackNoopB != null) {
            fallbackNoopB.onStart(activity);
        }
        if (fallbackNetworkNine != null) {
            fallbackNetworkNine.onStart(activity);
        }
    }

    // Only reads each network; nothing is done with it.
    static void inspectFallbacks() {
        if (fallbackNetworkOne != null) {
            FallbackNetworkOne networkOne = fallbackNetworkOne;
        }
        if (fallbackNetworkTwo != null) {
            FallbackNetworkTwo networkTwo = fallbackNetworkTwo;
        }
        if (fallbackNetworkThree != null) {
            FallbackNetworkThree networkThree = fallbackNetworkThree;
        }
        if (fallbackNoopA != null) {
            NoopFallbackNetworkA noopA = fallbackNoopA;
        }
        if (fallbackNetworkFour != null) {
            FallbackNetworkFour networkFour = fallbackNetworkFour;
        }
        if (fallbackNetworkFive != null) {
            FallbackNetworkFive networkFive = fallbackNetworkFive;
        }
        if (fallbackNetworkSix != null) {
            FallbackNetworkSix networkSix = fallbackNetworkSix;
        }
        if (fallbackNoopD != null) {
            NoopFallbackNetworkD noopD = fallbackNoopD;
        }
        if (fallbackNetworkSeven != null) {
            FallbackNetworkSeven networkSeven = fallbackNetworkSeven;
        }
        if (fallbackNoopE != null) {
            NoopFallbackNetworkE noopE = fallbackNoopE;
        }
        if (fallbackNetworkEight != null) {
            FallbackNetworkEight networkEight = fallbackNetworkEight;
        }
        if (fallbackNoopC != null) {
            NoopFallbackNetworkC noopC = fallbackNoopC;
        }
        if (fallbackNoopB != null) {
            NoopFallbackNetworkB noopB = fallbackNoopB;
        }
        if (fallbackNetworkNine != null) {
            FallbackNetworkNine networkNine = fallbackNetworkNine;
        }
    }

    /**
     * Mirrors notifyStart with onStop; a field that is null at this moment receives nothing.
     */
    static void notifyStop(Activity activity) {
        if (fallbackNetworkOne != null) {
            fallbackNetworkOne.onStop(activity);
        }
        if (fallbackNetworkTwo != null) {
            fallbackNetworkTwo.onStop(activity);
        }
        if (fallbackNetworkThree != null) {
            fallbackNetworkThree.onStop(activity);
        }
        if (fallbackNoopA != null) {
            fallbackNoopA.onStop(activity);
        }
        if (fallbackNetworkFour != null) {
            fallbackNetworkFour.onStop(activity);
        }
        if (fallbackNetworkFive != null) {
            fallbackNetworkFive.onStop(activity);
        }
        if (fallbackNetworkSix != null) {
            fallbackNetworkSix.onStop(activity);
        }
        if (fallbackNoopD != null) {
            fallbackNoopD.onStop(activity);
        }
        if (fallbackNetworkSeven != null) {
            fallbackNetworkSeven.onStop(activity);
        }
        if (fallbackNoopE != null) {
            fallbackNoopE.onStop(activity);
        }
        if (fallbackNetworkEight != null) {
            fallbackNetworkEight.onStop(activity);
        }
        if (fallbackNoopC != null) {
            fallbackNoopC.onStop(activity);
        }
        if (fallbackNoopB != null) {
            fallbackNoopB.onStop(activity);
        }
        if (fallbackNetworkNine != null) {
            fallbackNetworkNine.onStop(activity);
        }
    }

    // Only reads each network; nothing is done with it.
    static void inspectFallbacksAgain() {
        if (fallbackNetworkOne != null) {
            FallbackNetworkOne networkOne = fallbackNetworkOne;
        }
        if (fallbackNetworkTwo != null) {
            FallbackNetworkTwo networkTwo = fallbackNetworkTwo;
        }
        if (fallbackNetworkThree != null) {
            FallbackNetworkThree networkThree = fallbackNetworkThree;
        }
        if (fallbackNoopA != null) {
            NoopFallbackNetworkA noopA = fallbackNoopA;
        }
        if (fallbackNetworkFour != null) {
            FallbackNetworkFour networkFour = fallbackNetworkFour;
        }
        if (fallbackNetworkFive != null) {
            FallbackNetworkFive networkFive = fallbackNetworkFive;
        }
        if (fallbackNetworkSix != null) {
            FallbackNetworkSix networkSix = fallbackNetworkSix;
        }
        if (fallbackNoopD != null) {
            NoopFallbackNetworkD noopD = fallbackNoopD;
        }
        if (fallbackNetworkSeven != null) {
            FallbackNetworkSeven networkSeven = fallbackNetworkSeven;
        }
        if (fallbackNoopE != null) {
            NoopFallbackNetworkE noopE = fallbackNoopE;
        }
        if (fallbackNetworkEight != null) {
            FallbackNetworkEight networkEight = fallbackNetworkEight;
        }
        if (fallbackNoopC != null) {
            NoopFallbackNetworkC noopC = fallbackNoopC;
        }
        if (fallbackNoopB != null) {
            NoopFallbackNetworkB noopB = fallbackNoopB;
        }
        if (fallbackNetworkNine != null) {
            FallbackNetworkNine networkNine = fallbackNetworkNine;
        }
    }

    /**
     * Last lifecycle forward; the fields are not cleared here, so the same network objects stay
     * set and will get the next activity's notifyStart.
     */
    static void notifyDestroy(Activity activity) {
        if (fallbackNetworkOne != null) {
            fallbackNetworkOne.onDestroy(activity);
        }
        if (fallbackNetworkTwo != null) {
            fallbackNetworkTwo.onDestroy(activity);
        }
        if (fallbackNetworkThree != null) {
            fallbackNetworkThree.onDestroy(activity);
        }
        if (fallbackNoopA != null) {
            fallbackNoopA.onDestroy(activity);
        }
        if (fallbackNetworkFour != null) {
            fallbackNetworkFour.onDestroy(activity);
        }
        if (fallbackNetworkFive != null) {
            fallbackNetworkFive.onDestroy(activity);
        }
        if (fallbackNetworkSix != null) {
            fallbackNetworkSix.onDestroy(activity);
        }
        if (fallbackNoopD != null) {
            fallbackNoopD.onDestroy(activity);
        }
        if (fallbackNetworkSeven != null) {
            fallbackNetworkSeven.onDestroy(activity);
        }
        if (fallbackNoopE != null) {
            fallbackNoopE.onDestroy(activity);
        }
        if (fallbackNetworkEight != null) {
            fallbackNetworkEight.onDestroy(activity);
        }
        if (fallbackNoopC != null) {
            fallbackNoopC.onDestroy(activity);
        }
        if (fallbackNoopB != null) {
            fallbackNoopB.onDestroy(activity);
        }
        if (fallbackNetworkNine != null) {
            fallbackNetworkNine.onDestroy(activity);
        }
    }

    static void onInit() {
    }

    @Override
    public final void resetFallbackIndex() {
        // The next startNextFallback call then computes index 1 from this.
        currentFallbackIndex = 0;
    }

    @Override
    public final void startNextFallback(Activity activity, View view) {
        // With a null view nothing changes, not even the index.
        if (view != null) {
            // Only this first increment is stored in the field; the loop's later increments stay
            // local. From 0, the field becomes 1 whatever the loop then does.
            int index = currentFallbackIndex + 1;
            currentFallbackIndex = index;
            FallbackNetwork fallbackNetwork;
            // Scans candidate indices upward from the new index until one yields a network or the
            // index passes maxFallbackIndex.
            while (true) {
                // Past 9 no candidate remains, so the result is null.
                if (index > maxFallbackIndex) {
                    fallbackNetwork = null;
                    break;
                }
                // With testModeEnabled false this test is always true, so each pass skips ahead;
                // starting at 1, index climbs to 10 and the loop exits with null.
                if (!testModeEnabled || index != -1) {
                    index++;
                    continue;
                }
                // Created on first pick and reused on later picks.
                if (fallbackNetworkFive == null) {
                    fallbackNetworkFive = new FallbackNetworkFive();
                }
                fallbackNetwork = fallbackNetworkFive;
                String choiceMessage = "chose LeadBolt, index: " + index;
                break;
            }
            if (fallbackNetwork != null) {
                // The controller link and usedAsFallback flag are set before the view lookup, so
                // they hold even when no target view is found.
                fallbackNetwork.controller = this;
                fallbackNetwork.usedAsFallback = true;
            }
            if (fallbackNetwork != null) {
                // The target is looked up under the passed view by the network's layout id; if
                // none is found, canShowIn is not called.
                View target = ViewLookup.find(view, fallbackNetwork.getLayoutId());
                if (target != null) {
                    fallbackNetwork.canShowIn(activity, target);
                }
            }
        }
    }
}

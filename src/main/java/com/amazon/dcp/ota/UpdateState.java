package com.amazon.dcp.ota;

import java.util.Set;

/**
 * The states an update passes through, as stored in the State column of the pending updates table.
 */
public enum UpdateState {
    Queued(1),
    Downloading(2),
    Downloaded(3),
    Installing(4),
    Complete(5),
    Failed(6),
    Deduped(7),
    Unknown(Integer.MAX_VALUE);

    /** The states of an update still in progress, least advanced first. */
    private static final UpdateState[] IN_PROGRESS = { Queued, Downloading, Downloaded, Installing };

    private final int mValue;

    UpdateState(final int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    public static UpdateState fromValue(final int value) {
        for (final UpdateState state : UpdateState.values()) {
            if (state.value() == value) {
                return state;
            }
        }
        return Unknown;
    }

    /**
     * @return the state of a manifest whose updates are in the given states: a failure wins, then the least
     * advanced state still in progress, then Complete; Deduped only when all are deduped, else Unknown
     */
    public static UpdateState fromCollection(final Set<UpdateState> states) {
        if (states.contains(Failed)) {
            return Failed;
        }
        for (final UpdateState state : IN_PROGRESS) {
            if (states.contains(state)) {
                return state;
            }
        }
        if (states.contains(Complete)) {
            return Complete;
        } else if (states.size() == 1 && states.contains(Deduped)) {
            return Deduped;
        }
        return Unknown;
    }
}

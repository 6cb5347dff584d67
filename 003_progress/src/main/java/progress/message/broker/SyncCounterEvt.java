/*
 * A CounterEvt whose only difference is reporting SYNC_COUNTER_TYPE as its event type.
 */
package progress.message.broker;

class SyncCounterEvt extends CounterEvt {
    SyncCounterEvt(short category, long id) {
        super(category, id);
    }

    SyncCounterEvt() {
    }

    public short type() { return SYNC_COUNTER_TYPE; }
}

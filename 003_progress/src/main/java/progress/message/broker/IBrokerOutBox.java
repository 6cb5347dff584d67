/*
 * Package-private outbox that sends mgrams through, takes a minimum send priority and exposes an
 * object used for synchronisation.
 */
package progress.message.broker;

import progress.message.msg.IMgram;

interface IBrokerOutBox {
    void sendThrough(IMgram mg);

    void setMinSendPriority(int priority);

    Object getSyncObj();
}

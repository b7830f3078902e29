package progress.message.broker;

import progress.message.zclient.ISubject;

/**
 * A subscription group whose subject is a multi-topic (several topics subscribed as one). The
 * group's members and its delivery are those of any group; the group stands in the subject space
 * under its multi-topic subject, and its name is that subject's string.
 */
public class GroupMultiTopicSubscription extends GroupSubscription {

    /**
     * All of the group's state is set up by the GroupSubscription constructor; this class adds
     * only its toString.
     */
    GroupMultiTopicSubscription(ISubject groupSubject, AgentRegistrar reg) {
        super(groupSubject, reg);
    }

    public String toString() {
        return "GroupMultiTopicSubscription for group " + getGroupName();
    }
}

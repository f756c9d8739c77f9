/**
 * Links screen nodes into a chain through next and handles four negative event codes on it. Event
 * -116 travels down the chain, detaching each node it passes, until the last node makes itself the
 * engine's current screen. That last node then unlinks the chain from the old current screen up to
 * itself. Event -117 does that unlinking, and -119 detaches and resets the caller. dispatchNext
 * reads the engine's kind to choose what this node replaces, reparents itself, attaches to its
 * owner and sets kind back to 0.
 */
public class ScreenNode extends WidgetGroup {
    public ScreenNode next;

    public ScreenNode() {
        super(KIND_GROUP);
    }

    public final boolean handleEvent(BaseWidget caller, int event, int param) {
        ScreenNode list;
        ScreenNode prev;
        GameScene scene;

        switch (event) {
            case -118:
                dispatchNext();
                return true;

            case -116:
                if (next != null) {
                    setParent((WidgetGroup) null);
                    next.sendEvent(caller, event, param);
                } else {
                    scene = GameObject.instance.engine;
                    sendEvent(scene.currentScreen, -117, -1);
                    scene.currentScreen = this;
                    scene.kind = 0;
                    GameObject.closeScreen(-3);
                }
                return true;

            case -117:
                // unlink every element from the caller up to this one
                list = (ScreenNode) caller;
                // Precondition: caller must reach this node through next links. Each step clears
                // prev.next and has prev detached and reset by the -119 case.
                while (list != this) {
                    prev = list;
                    list = list.next;
                    prev.next = null;
                    list.sendEvent(prev, -119, -1);
                }
                return true;

            case -119:
                caller.setParent((WidgetGroup) null);
                ( (ScreenNode)
                        caller ).reset();
                return true;
        }
        return false;
    }

    public void reset() {
    }

    public final void dispatchNext() {
        BaseWidget oldCaller;
        WidgetGroup caller;
        GameScene list;
        byte action;

        list = GameObject.instance.engine;
        action = list.kind;
        oldCaller =
                ( action == 1 ?
                                list.currentScreen :
                        next );
        caller = null;
        if (oldCaller != null) {
            // Only a node without an owner takes the replaced node's owner as its new parent.
            if (owner == null)
                caller = oldCaller.owner;
            // Kind 1 unlinks the chain from the current screen and replaces it; kind 2 only
            // detaches next.
            if (action == 1) {
                sendEvent(oldCaller, -117, -1);
                list.currentScreen = this;
            } else if (action == 2)
                oldCaller.setParent((WidgetGroup) null);
            if (caller != null)
                setParent(caller);
        }
        list.position = 0;
        attachToOwner();
        list.kind = 0;
    }

}

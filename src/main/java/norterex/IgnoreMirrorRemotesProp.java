package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

/**
 * Whether NorteRex will ignore remote branches of 'mirror' remotes for evaluation of the 'pushable'
 * state (and related states).
 */
class IgnoreMirrorRemotesProp
    extends @QPropDescB(
        key = "commitnet.ignoreMirrorRemotes",
        def = true,
        needsRestart = false,
        desc = "By default, NorteRex will ignore remote branches of 'mirror' remotes for evaluation of" +
            " the 'pushable' state (and related states).") BooleanProperty {

}

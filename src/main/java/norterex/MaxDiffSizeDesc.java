package norterex;

import com.syntevo.q.core.prop.IntegerProp;
import com.syntevo.q.core.prop.QPropDescI;

class MaxDiffSizeDesc extends @QPropDescI(key = "provider.maxDiffSize", def = 10000000, needsRestart = false, desc = "Specifies the maximum diff size which may be loaded into memory to process comments.") IntegerProp {}

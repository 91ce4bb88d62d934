package com.dortanex.android

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import com.dortanex.android.llm.LocalEngineState
import com.dortanex.android.llm.ModelDownloadState
import com.dortanex.core.DialogueStatus
import com.dortanex.core.MusicStation
import com.dortanex.core.Personality
import com.dortanex.core.StoredTurn

// Holds the captured arguments and forwards them to MainDrawerSheet.
class MainActivityKtLambda43(
    private val p0: DrawerState,
    private val p1: DialogueStatus,
    private val p2: List<String>,
    private val p3: String,
    private val p4: Personality,
    private val p5: SttCheckReport?,
    private val p6: Boolean,
    private val p7: SttSample?,
    private val p8: () -> Unit,
    private val p9: () -> Unit,
    private val p10: () -> Unit,
    private val p11: (SttSample) -> Unit,
    private val p12: () -> Unit,
    private val p13: () -> Unit,
    private val p14: (String) -> Unit,
    private val p15: List<String>,
    private val p16: String,
    private val p17: String,
    private val p18: Boolean,
    private val p19: (String, String) -> Unit,
    private val p20: (String) -> Unit,
    private val p21: () -> Unit,
    private val p22: List<StoredTurn>,
    private val p23: String?,
    private val p24: () -> Unit,
    private val p25: MusicStation?,
    private val p26: Boolean,
    private val p27: () -> Unit,
    private val p28: List<MusicStation>,
    private val p29: String?,
    private val p30: () -> Unit,
    private val p31: String?,
    private val p32: (Float) -> Unit,
    private val p33: (Float) -> Unit,
    private val p34: Boolean,
    private val p35: (Boolean) -> Unit,
    private val p36: () -> Unit,
    private val p37: () -> Unit,
    private val p38: (String) -> Unit,
    private val p39: (Any?) -> Unit,
    private val p40: List<*>,
    private val p41: LocalEngineState,
    private val p42: ModelDownloadState
) {
    // Nothing is computed here.
    @Composable
    operator fun invoke() {
        // All forty-three captured values go to MainDrawerSheet by position. Many share a type,
        // including the () -> Unit callbacks, the (String) -> Unit ones and the nullable Strings.
        // A reordering therefore compiles but delivers the wrong value.
        MainDrawerSheet(
            p0, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14, p15, p16, p17, p18,
            p19, p20, p21, p22, p23, p24, p25, p26, p27, p28, p29, p30, p31, p32, p33, p34,
            p35, p36, p37, p38, p39, p40, p41, p42
        )
    }
}

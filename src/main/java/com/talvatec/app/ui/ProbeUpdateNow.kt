package com.talvatec.app.ui

import androidx.compose.runtime.MutableState
import com.talvatec.app.data.UpdateSource

/** 立即重新探测更新（probeNow 的最后一个参数为 true） */
suspend fun probeUpdateNow(
    source: MutableState<UpdateSource>,
    probing: MutableState<Boolean>,
    latest: MutableState<String?>,
    latestSize: MutableState<Long>,
    statusOk: MutableState<Boolean>,
    status: MutableState<String>,
) = probeNow(source.value, { probing.value = it }, { latest.value = it }, { latestSize.value = it }, { statusOk.value = it }, { status.value = it }, true)

package com.solvirel.kiwivpnfree.data.model

/**
 * A connecting step: value from 0 to 100 and the string resource of its stage.
 */
data class Progress(val value: Int, val stage: Int)

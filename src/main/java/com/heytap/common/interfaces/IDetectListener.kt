package com.heytap.common.interfaces

/** Receiver of network-detect results. */
interface IDetectListener

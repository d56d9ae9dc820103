package com.heytap.common.interfaces

/** URL parser service. */
interface IUrlParse

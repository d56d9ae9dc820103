package com.heytap.nearx.okhttp.extension.dual

/**
 * 应用提供的多通道策略配置
 */
interface IDualConfig

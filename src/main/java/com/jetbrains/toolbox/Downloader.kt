package com.jetbrains.toolbox

import okhttp3.ConnectionPool
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

private val connectionPool = ConnectionPool(
    0x2,
    0x1, TimeUnit.MINUTES
)

private val executorService: ExecutorService = Executors.newCachedThreadPool()

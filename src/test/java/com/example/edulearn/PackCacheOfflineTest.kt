package com.example.edulearn

import com.example.edulearn.data.PackRepository
import com.example.edulearn.data.PackResult
import com.example.edulearn.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A pack fetched once is served from the disk cache when its server is gone. ApiClient reads the
 * base URL once per class loader, so this class asks for a sandbox of its own (an extra, empty
 * instrumented package) and points it at a private server that it then stops; the shared one stays up.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.example.edulearn.offline"])
class PackCacheOfflineTest {
    @Test
    fun packIsServedFromDiskWhenTheServerIsGone() = runBlocking {
        val server = StubServer.start(0)
        System.setProperty("edulearn.baseUrl", "http://127.0.0.1:${server.address.port}/")
        val context = RuntimeEnvironment.getApplication()

        val first = PackRepository.fetchPack(context, "english-phonics-1") as PackResult.Success
        assertEquals(PackResult.Success.Source.NETWORK, first.source)
        server.stop(0)
        PackRepository.clear()

        val cached = PackRepository.fetchPack(context, "english-phonics-1") as PackResult.Success
        assertEquals(PackResult.Success.Source.DISK, cached.source)
        assertEquals(first.pack.lessons!!.map { it.title }, cached.pack.lessons!!.map { it.title })

        val missing = PackRepository.fetchPack(context, "english-phonics-2")
        assertTrue((missing as PackResult.Failure).reason.contains("could not reach"))
    }
}

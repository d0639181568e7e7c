/*
 * Supplies the server list, proxy config requests, and UI streams for connection speed, server
 * status and a simulated connecting progress. Speed and status work as hot channels: the emitter
 * of a subscriber is kept in a field, and the post methods push into it. The server list is built
 * once into a cached list. The selected server lives in PreferenceProvider and is only swapped for
 * a list entry when getServers builds the list, and the constructor starts that build.
 */
package com.solvirel.kiwivpnfree.data.repositories

import android.content.Context

import com.solvirel.kiwivpnfree.R
import com.solvirel.kiwivpnfree.data.model.Config
import com.solvirel.kiwivpnfree.data.model.Progress
import com.solvirel.kiwivpnfree.data.model.Server
import com.solvirel.kiwivpnfree.data.network.NetService

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ProxyProvider(
    private var context: Context,
    private val netService: NetService,
    private val preferenceProvider: PreferenceProvider) {

    companion object {
        val TAG: String = ProxyProvider::class.java.simpleName
    }

    private val servers = arrayListOf<Server>()
    private var networkSpeedEmitter: FlowableEmitter<Pair<Double, Double>>? = null
    private var statusServerEmitter: FlowableEmitter<Int>? = null

    init {
        // Child servers get ids of parent id times 2000 plus offsets, so any id above 100 is a
        // child. Those ids are random per build and could not match again, so a saved child is
        // dropped and the selection falls back to the first entry.
        val savedServer = preferenceProvider.server
        if (savedServer != null && savedServer.id > 100) {
            preferenceProvider.server = null
        }
        getServers().subscribe()
    }

    fun getSpeed(): Flowable<Pair<Double, Double>> =
        Flowable.create<Pair<Double, Double>>({
            // Each subscription overwrites the stored emitter, so only the latest subscriber gets
            // postSpeed values, and values posted before any subscription are discarded.
            networkSpeedEmitter = it
        }, BackpressureStrategy.DROP)
        .observeOn(AndroidSchedulers.mainThread())

    fun postSpeed(speed: Pair<Double, Double>) {
        networkSpeedEmitter?.onNext(speed)
    }

    fun getStatusServer(): Flowable<Int> =
        Flowable.create<Int>({
            statusServerEmitter = it
        }, BackpressureStrategy.LATEST)
            .observeOn(AndroidSchedulers.mainThread())

    fun postStatusServer(status: Int) {
        statusServerEmitter?.onNext(status)
    }

    fun getProxyConfig(id: String): Single<Config> =
        netService.getProxyConfig(id, preferenceProvider.server?.locale ?: "all")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    fun getServers(): Single<ArrayList<Server>> = (if (servers.isEmpty()) {
        Single.fromCallable {
            // A second build queued behind the first on the single scheduler starts with the list
            // already filled, and clearing keeps it from appending every entry twice.
            servers.clear()

            val serverList = arrayListOf(Server("all", "Smart Connect fastest server", 0, 4, false))

            Server("us", "United States", 1, 4).let { server ->
                serverList.add(server)
                fillServerItems(context.resources.getStringArray(R.array.us_cities), server)
            }

            // Entries with id -1 and empty names sit between country groups as separators.
            serverList.add(Server("", "", -1, 0))

            Server("uk", "United Kingdom", 2, 4).let { server ->
                serverList.add(server)
                fillServerItems(context.resources.getStringArray(R.array.uk_cities), server)
            }

            Server("ca", "Canada", 3, 4).let { server ->
                serverList.add(server)
                fillServerItems(context.resources.getStringArray(R.array.ca_cities), server)
            }

            serverList.add(Server("", "", -1, 0))

            Server("ch", "Switzerland", 4, 4).let { server ->
                serverList.add(server)
                fillServerItems(context.resources.getStringArray(R.array.ch_cities), server)
            }

            // Set selected server.
            preferenceProvider.server?.let { server ->
                serverList.forEach {
                    if (it.id == server.id) {
                        // The stored server is replaced by the freshly built instance, so later
                        // reads return the same object that is marked selected.
                        preferenceProvider.server = it
                        it.isSelected = true
                    }
                }
            }

            if (preferenceProvider.server == null) {
                preferenceProvider.server = serverList[0]
                serverList[0].isSelected = true
            }

            servers.addAll(serverList)
            servers
        }
    } else {
        Single.fromCallable {
            servers
        }
    })
        // One thread for all calls, so a build asked for while the first still runs follows it
        // instead of filling the shared list at the same time.
        .subscribeOn(Schedulers.single())
        .observeOn(AndroidSchedulers.mainThread())

    private fun fillServerItems(cities: Array<String>, parentServer: Server) {
        val idList = hashSetOf<Int>()
        while (parentServer.childServers.size < 6) {
            // An empty cities array makes random() throw. The id packs parent, city index and a
            // random suffix: for parent id 2, city index 3 and suffix 42, the id is 4342. A
            // duplicate id is retried until six children exist.
            val i = cities.indices.random()
            val id = parentServer.id * 2000 + i * 100 + (0..99).random()
            if (!idList.contains(id)) {
                val countServers = (3..4).random()
                idList.add(id)
                parentServer.childServers.add(Server(parentServer.locale, cities[i] + " - " + id, id, countServers))
            }
        }
    }

    fun getProgress(): Flowable<Progress> =
        Flowable.create<Progress>({
            // Emits 101 steps 70 ms apart, about seven seconds in all, on a plain thread. Steps 0
            // to 30 show finding, 31 to 65 checking, and the rest detecting.
            Thread {
                for(i in 0..100) {
                    val stage = when(i) {
                        in 0..30 -> R.string.conn_finding
                        in 31..65 -> R.string.conn_checking
                        else -> R.string.conn_detecting
                    }
                    it.onNext(Progress(i, stage))
                    Thread.sleep(70L)
                }
                it.onComplete()
            }.start()
        }, BackpressureStrategy.LATEST)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

}

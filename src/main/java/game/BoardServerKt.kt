/*
 * Chooses a site-local IPv4 address on a wired or wireless interface for the billboard server to
 * bind.
 */
@file:JvmName("BoardServerKt")

package game

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

fun wifiAddress(): InetAddress? = NetworkInterface.getNetworkInterfaces().toList()
    .filter { it.name.startsWith("wlan") || it.name.startsWith("en") || it.name.startsWith("eth") || it.name.startsWith("wl") }
    .sortedBy { it.name !in listOf("wlan0", "en0") }
    .flatMap { it.inetAddresses.toList() }
    .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }

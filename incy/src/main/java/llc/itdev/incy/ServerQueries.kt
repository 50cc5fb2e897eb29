/*
 * Reads and writes rows of the servers table through an SqlDriver, turning each 54-column row into
 * a Server or into whatever a caller-supplied mapper builds. Each reader comes in two forms: a
 * generic one that reads every cursor column by fixed index and hands the values to a mapper
 * lambda, and a plain one whose lambda just calls the Server constructor. Readers return Query
 * objects that listen on the "servers" table. Every writer runs its statement and then calls
 * notifyQueries with "servers", so any live query re-runs after an insert, update or delete.
 * Readers with bound arguments use private inner Query subclasses that keep those arguments and
 * bind them again on each execution.
 */
package llc.itdev.incy

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Holds no state of its own beyond the driver handed to TransacterImpl. Every statement and every
 * listener registration goes through that one driver.
 */
public class ServerQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Generic reader for the whole table, sorted by subscriptionId, then orderIndex, then createdAt.
   * For example, three rows of subscription "a" with (orderIndex 1), (orderIndex 0, createdAt 5)
   * and (orderIndex 0, createdAt 3) come back in the order createdAt 3, createdAt 5, orderIndex 1.
   * The Query listens on "servers", so the writers below make it re-run.
   */
  public fun <T : Any> getAllServers(mapper: (
    id: String,
    name: String,
    address: String,
    port: Long,
    proxyProtocol: String,
    uuid: String,
    password: String?,
    method: String?,
    flow: String?,
    encryption: String,
    alterId: Long?,
    network: String,
    security: String,
    sni: String?,
    fingerprint: String?,
    publicKey: String?,
    shortId: String?,
    spiderX: String?,
    path: String?,
    host: String?,
    serviceName: String?,
    authority: String?,
    alpn: String?,
    headerType: String?,
    xhttpMode: String?,
    xhttpExtra: String?,
    kcpSeed: String?,
    quicSecurity: String?,
    quicKey: String?,
    finalmask: String?,
    pinnedPeerCertSha256: String?,
    verifyPeerCertByName: String?,
    echConfigList: String?,
    mldsa65Verify: String?,
    hy2Obfs: String?,
    hy2ObfsPassword: String?,
    hy2UpMbps: Long?,
    hy2DownMbps: Long?,
    wgAddress: String?,
    wgReserved: String?,
    wgMtu: Long?,
    wgPresharedKey: String?,
    wgAllowedIPs: String?,
    wgPersistentKeepalive: Long?,
    wgDns: String?,
    noises: String?,
    isActive: Long,
    customDescription: String?,
    fullConfigJson: String?,
    subscriptionId: String?,
    latency: Long?,
    lastConnected: Long?,
    createdAt: Long,
    orderIndex: Long,
  ) -> T): Query<T> = Query(-1627177449, arrayOf("servers"), driver, "Servers.sq", "getAllServers",
      "SELECT servers.id, servers.name, servers.address, servers.port, servers.proxyProtocol, servers.uuid, servers.password, servers.method, servers.flow, servers.encryption, servers.alterId, servers.network, servers.security, servers.sni, servers.fingerprint, servers.publicKey, servers.shortId, servers.spiderX, servers.path, servers.host, servers.serviceName, servers.authority, servers.alpn, servers.headerType, servers.xhttpMode, servers.xhttpExtra, servers.kcpSeed, servers.quicSecurity, servers.quicKey, servers.finalmask, servers.pinnedPeerCertSha256, servers.verifyPeerCertByName, servers.echConfigList, servers.mldsa65Verify, servers.hy2Obfs, servers.hy2ObfsPassword, servers.hy2UpMbps, servers.hy2DownMbps, servers.wgAddress, servers.wgReserved, servers.wgMtu, servers.wgPresharedKey, servers.wgAllowedIPs, servers.wgPersistentKeepalive, servers.wgDns, servers.noises, servers.isActive, servers.customDescription, servers.fullConfigJson, servers.subscriptionId, servers.latency, servers.lastConnected, servers.createdAt, servers.orderIndex FROM servers ORDER BY subscriptionId ASC, orderIndex ASC, createdAt ASC") {
      // Column indexes follow the SELECT list: 0 is id, 46 is isActive, 49 is subscriptionId and
      // 53 is orderIndex. Each value read with !! belongs to a column the mapper declares
      // non-null, so a NULL there throws NullPointerException while the row is mapped. Nullable
      // columns pass through as null.
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9)!!,
      cursor.getLong(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34),
      cursor.getString(35),
      cursor.getLong(36),
      cursor.getLong(37),
      cursor.getString(38),
      cursor.getString(39),
      cursor.getLong(40),
      cursor.getString(41),
      cursor.getString(42),
      cursor.getLong(43),
      cursor.getString(44),
      cursor.getString(45),
      cursor.getLong(46)!!,
      cursor.getString(47),
      cursor.getString(48),
      cursor.getString(49),
      cursor.getLong(50),
      cursor.getLong(51),
      cursor.getLong(52)!!,
      cursor.getLong(53)!!
    )
  }

  /**
   * The lambda's parameters are positional. Their names only aid reading, so the order must match
   * both the cursor indexes above and the Server constructor's parameter order, or values land in
   * the wrong fields with no compile error when the types agree.
   */
  public fun getAllServers(): Query<Server> = getAllServers { id, name, address, port,
      proxyProtocol, uuid, password, method, flow, encryption, alterId, network, security, sni,
      fingerprint, publicKey, shortId, spiderX, path, host, serviceName, authority, alpn,
      headerType, xhttpMode, xhttpExtra, kcpSeed, quicSecurity, quicKey, finalmask,
      pinnedPeerCertSha256, verifyPeerCertByName, echConfigList, mldsa65Verify, hy2Obfs,
      hy2ObfsPassword, hy2UpMbps, hy2DownMbps, wgAddress, wgReserved, wgMtu, wgPresharedKey,
      wgAllowedIPs, wgPersistentKeepalive, wgDns, noises, isActive, customDescription,
      fullConfigJson, subscriptionId, latency, lastConnected, createdAt, orderIndex ->
    Server(
      id,
      name,
      address,
      port,
      proxyProtocol,
      uuid,
      password,
      method,
      flow,
      encryption,
      alterId,
      network,
      security,
      sni,
      fingerprint,
      publicKey,
      shortId,
      spiderX,
      path,
      host,
      serviceName,
      authority,
      alpn,
      headerType,
      xhttpMode,
      xhttpExtra,
      kcpSeed,
      quicSecurity,
      quicKey,
      finalmask,
      pinnedPeerCertSha256,
      verifyPeerCertByName,
      echConfigList,
      mldsa65Verify,
      hy2Obfs,
      hy2ObfsPassword,
      hy2UpMbps,
      hy2DownMbps,
      wgAddress,
      wgReserved,
      wgMtu,
      wgPresharedKey,
      wgAllowedIPs,
      wgPersistentKeepalive,
      wgDns,
      noises,
      isActive,
      customDescription,
      fullConfigJson,
      subscriptionId,
      latency,
      lastConnected,
      createdAt,
      orderIndex
    )
  }

  /**
   * Builds a BySubscriptionQuery that keeps subscriptionId and binds it each time the query runs.
   * A null argument selects rows with no subscription, the same set getManualServers returns, but
   * these are sorted by orderIndex only.
   */
  public fun <T : Any> getServersBySubscription(subscriptionId: String?, mapper: (
    id: String,
    name: String,
    address: String,
    port: Long,
    proxyProtocol: String,
    uuid: String,
    password: String?,
    method: String?,
    flow: String?,
    encryption: String,
    alterId: Long?,
    network: String,
    security: String,
    sni: String?,
    fingerprint: String?,
    publicKey: String?,
    shortId: String?,
    spiderX: String?,
    path: String?,
    host: String?,
    serviceName: String?,
    authority: String?,
    alpn: String?,
    headerType: String?,
    xhttpMode: String?,
    xhttpExtra: String?,
    kcpSeed: String?,
    quicSecurity: String?,
    quicKey: String?,
    finalmask: String?,
    pinnedPeerCertSha256: String?,
    verifyPeerCertByName: String?,
    echConfigList: String?,
    mldsa65Verify: String?,
    hy2Obfs: String?,
    hy2ObfsPassword: String?,
    hy2UpMbps: Long?,
    hy2DownMbps: Long?,
    wgAddress: String?,
    wgReserved: String?,
    wgMtu: Long?,
    wgPresharedKey: String?,
    wgAllowedIPs: String?,
    wgPersistentKeepalive: Long?,
    wgDns: String?,
    noises: String?,
    isActive: Long,
    customDescription: String?,
    fullConfigJson: String?,
    subscriptionId: String?,
    latency: Long?,
    lastConnected: Long?,
    createdAt: Long,
    orderIndex: Long,
  ) -> T): Query<T> = BySubscriptionQuery(subscriptionId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9)!!,
      cursor.getLong(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34),
      cursor.getString(35),
      cursor.getLong(36),
      cursor.getLong(37),
      cursor.getString(38),
      cursor.getString(39),
      cursor.getLong(40),
      cursor.getString(41),
      cursor.getString(42),
      cursor.getLong(43),
      cursor.getString(44),
      cursor.getString(45),
      cursor.getLong(46)!!,
      cursor.getString(47),
      cursor.getString(48),
      cursor.getString(49),
      cursor.getLong(50),
      cursor.getLong(51),
      cursor.getLong(52)!!,
      cursor.getLong(53)!!
    )
  }

  /**
   * The row's subscription value is named subscriptionId_ because the method parameter
   * subscriptionId is still in scope inside the lambda. For a non-null argument the two are equal
   * on every returned row, since the query matches with "=".
   */
  public fun getServersBySubscription(subscriptionId: String?): Query<Server> =
      getServersBySubscription(subscriptionId) { id, name, address, port, proxyProtocol, uuid,
      password, method, flow, encryption, alterId, network, security, sni, fingerprint, publicKey,
      shortId, spiderX, path, host, serviceName, authority, alpn, headerType, xhttpMode,
      xhttpExtra, kcpSeed, quicSecurity, quicKey, finalmask, pinnedPeerCertSha256,
      verifyPeerCertByName, echConfigList, mldsa65Verify, hy2Obfs, hy2ObfsPassword, hy2UpMbps,
      hy2DownMbps, wgAddress, wgReserved, wgMtu, wgPresharedKey, wgAllowedIPs,
      wgPersistentKeepalive, wgDns, noises, isActive, customDescription, fullConfigJson,
      subscriptionId_, latency, lastConnected, createdAt, orderIndex ->
    Server(
      id,
      name,
      address,
      port,
      proxyProtocol,
      uuid,
      password,
      method,
      flow,
      encryption,
      alterId,
      network,
      security,
      sni,
      fingerprint,
      publicKey,
      shortId,
      spiderX,
      path,
      host,
      serviceName,
      authority,
      alpn,
      headerType,
      xhttpMode,
      xhttpExtra,
      kcpSeed,
      quicSecurity,
      quicKey,
      finalmask,
      pinnedPeerCertSha256,
      verifyPeerCertByName,
      echConfigList,
      mldsa65Verify,
      hy2Obfs,
      hy2ObfsPassword,
      hy2UpMbps,
      hy2DownMbps,
      wgAddress,
      wgReserved,
      wgMtu,
      wgPresharedKey,
      wgAllowedIPs,
      wgPersistentKeepalive,
      wgDns,
      noises,
      isActive,
      customDescription,
      fullConfigJson,
      subscriptionId_,
      latency,
      lastConnected,
      createdAt,
      orderIndex
    )
  }

  /**
   * Generic reader for rows whose subscriptionId is NULL, sorted by orderIndex and then by
   * createdAt to break ties.
   */
  public fun <T : Any> getManualServers(mapper: (
    id: String,
    name: String,
    address: String,
    port: Long,
    proxyProtocol: String,
    uuid: String,
    password: String?,
    method: String?,
    flow: String?,
    encryption: String,
    alterId: Long?,
    network: String,
    security: String,
    sni: String?,
    fingerprint: String?,
    publicKey: String?,
    shortId: String?,
    spiderX: String?,
    path: String?,
    host: String?,
    serviceName: String?,
    authority: String?,
    alpn: String?,
    headerType: String?,
    xhttpMode: String?,
    xhttpExtra: String?,
    kcpSeed: String?,
    quicSecurity: String?,
    quicKey: String?,
    finalmask: String?,
    pinnedPeerCertSha256: String?,
    verifyPeerCertByName: String?,
    echConfigList: String?,
    mldsa65Verify: String?,
    hy2Obfs: String?,
    hy2ObfsPassword: String?,
    hy2UpMbps: Long?,
    hy2DownMbps: Long?,
    wgAddress: String?,
    wgReserved: String?,
    wgMtu: Long?,
    wgPresharedKey: String?,
    wgAllowedIPs: String?,
    wgPersistentKeepalive: Long?,
    wgDns: String?,
    noises: String?,
    isActive: Long,
    customDescription: String?,
    fullConfigJson: String?,
    subscriptionId: String?,
    latency: Long?,
    lastConnected: Long?,
    createdAt: Long,
    orderIndex: Long,
  ) -> T): Query<T> = Query(-208463742, arrayOf("servers"), driver, "Servers.sq", "getManualServers",
      "SELECT servers.id, servers.name, servers.address, servers.port, servers.proxyProtocol, servers.uuid, servers.password, servers.method, servers.flow, servers.encryption, servers.alterId, servers.network, servers.security, servers.sni, servers.fingerprint, servers.publicKey, servers.shortId, servers.spiderX, servers.path, servers.host, servers.serviceName, servers.authority, servers.alpn, servers.headerType, servers.xhttpMode, servers.xhttpExtra, servers.kcpSeed, servers.quicSecurity, servers.quicKey, servers.finalmask, servers.pinnedPeerCertSha256, servers.verifyPeerCertByName, servers.echConfigList, servers.mldsa65Verify, servers.hy2Obfs, servers.hy2ObfsPassword, servers.hy2UpMbps, servers.hy2DownMbps, servers.wgAddress, servers.wgReserved, servers.wgMtu, servers.wgPresharedKey, servers.wgAllowedIPs, servers.wgPersistentKeepalive, servers.wgDns, servers.noises, servers.isActive, servers.customDescription, servers.fullConfigJson, servers.subscriptionId, servers.latency, servers.lastConnected, servers.createdAt, servers.orderIndex FROM servers WHERE subscriptionId IS NULL ORDER BY orderIndex ASC, createdAt ASC") {
      // Uses the same index-to-column layout as the other full-row readers. Adding, removing or
      // reordering a column means changing all four of these mappers, the four SELECT lists and
      // the binds in insertServer together.
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9)!!,
      cursor.getLong(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34),
      cursor.getString(35),
      cursor.getLong(36),
      cursor.getLong(37),
      cursor.getString(38),
      cursor.getString(39),
      cursor.getLong(40),
      cursor.getString(41),
      cursor.getString(42),
      cursor.getLong(43),
      cursor.getString(44),
      cursor.getString(45),
      cursor.getLong(46)!!,
      cursor.getString(47),
      cursor.getString(48),
      cursor.getString(49),
      cursor.getLong(50),
      cursor.getLong(51),
      cursor.getLong(52)!!,
      cursor.getLong(53)!!
    )
  }

  /**
   * Plain form of getManualServers that builds a Server from each row in the same positional order
   * as the other readers.
   */
  public fun getManualServers(): Query<Server> = getManualServers { id, name, address, port,
      proxyProtocol, uuid, password, method, flow, encryption, alterId, network, security, sni,
      fingerprint, publicKey, shortId, spiderX, path, host, serviceName, authority, alpn,
      headerType, xhttpMode, xhttpExtra, kcpSeed, quicSecurity, quicKey, finalmask,
      pinnedPeerCertSha256, verifyPeerCertByName, echConfigList, mldsa65Verify, hy2Obfs,
      hy2ObfsPassword, hy2UpMbps, hy2DownMbps, wgAddress, wgReserved, wgMtu, wgPresharedKey,
      wgAllowedIPs, wgPersistentKeepalive, wgDns, noises, isActive, customDescription,
      fullConfigJson, subscriptionId, latency, lastConnected, createdAt, orderIndex ->
    Server(
      id,
      name,
      address,
      port,
      proxyProtocol,
      uuid,
      password,
      method,
      flow,
      encryption,
      alterId,
      network,
      security,
      sni,
      fingerprint,
      publicKey,
      shortId,
      spiderX,
      path,
      host,
      serviceName,
      authority,
      alpn,
      headerType,
      xhttpMode,
      xhttpExtra,
      kcpSeed,
      quicSecurity,
      quicKey,
      finalmask,
      pinnedPeerCertSha256,
      verifyPeerCertByName,
      echConfigList,
      mldsa65Verify,
      hy2Obfs,
      hy2ObfsPassword,
      hy2UpMbps,
      hy2DownMbps,
      wgAddress,
      wgReserved,
      wgMtu,
      wgPresharedKey,
      wgAllowedIPs,
      wgPersistentKeepalive,
      wgDns,
      noises,
      isActive,
      customDescription,
      fullConfigJson,
      subscriptionId,
      latency,
      lastConnected,
      createdAt,
      orderIndex
    )
  }

  /**
   * Builds a ServerByIdQuery that keeps id and binds it on each run. The result holds every row
   * whose id equals the argument, so it is empty when no row has that id.
   */
  public fun <T : Any> getServerById(id: String, mapper: (
    id: String,
    name: String,
    address: String,
    port: Long,
    proxyProtocol: String,
    uuid: String,
    password: String?,
    method: String?,
    flow: String?,
    encryption: String,
    alterId: Long?,
    network: String,
    security: String,
    sni: String?,
    fingerprint: String?,
    publicKey: String?,
    shortId: String?,
    spiderX: String?,
    path: String?,
    host: String?,
    serviceName: String?,
    authority: String?,
    alpn: String?,
    headerType: String?,
    xhttpMode: String?,
    xhttpExtra: String?,
    kcpSeed: String?,
    quicSecurity: String?,
    quicKey: String?,
    finalmask: String?,
    pinnedPeerCertSha256: String?,
    verifyPeerCertByName: String?,
    echConfigList: String?,
    mldsa65Verify: String?,
    hy2Obfs: String?,
    hy2ObfsPassword: String?,
    hy2UpMbps: Long?,
    hy2DownMbps: Long?,
    wgAddress: String?,
    wgReserved: String?,
    wgMtu: Long?,
    wgPresharedKey: String?,
    wgAllowedIPs: String?,
    wgPersistentKeepalive: Long?,
    wgDns: String?,
    noises: String?,
    isActive: Long,
    customDescription: String?,
    fullConfigJson: String?,
    subscriptionId: String?,
    latency: Long?,
    lastConnected: Long?,
    createdAt: Long,
    orderIndex: Long,
  ) -> T): Query<T> = ServerByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9)!!,
      cursor.getLong(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34),
      cursor.getString(35),
      cursor.getLong(36),
      cursor.getLong(37),
      cursor.getString(38),
      cursor.getString(39),
      cursor.getLong(40),
      cursor.getString(41),
      cursor.getString(42),
      cursor.getLong(43),
      cursor.getString(44),
      cursor.getString(45),
      cursor.getLong(46)!!,
      cursor.getString(47),
      cursor.getString(48),
      cursor.getString(49),
      cursor.getLong(50),
      cursor.getLong(51),
      cursor.getLong(52)!!,
      cursor.getLong(53)!!
    )
  }

  /**
   * The first lambda parameter is called id_ because the method's own id parameter would otherwise
   * be shadowed. Its value is the row's id, which matches the argument.
   */
  public fun getServerById(id: String): Query<Server> = getServerById(id) { id_, name, address,
      port, proxyProtocol, uuid, password, method, flow, encryption, alterId, network, security,
      sni, fingerprint, publicKey, shortId, spiderX, path, host, serviceName, authority, alpn,
      headerType, xhttpMode, xhttpExtra, kcpSeed, quicSecurity, quicKey, finalmask,
      pinnedPeerCertSha256, verifyPeerCertByName, echConfigList, mldsa65Verify, hy2Obfs,
      hy2ObfsPassword, hy2UpMbps, hy2DownMbps, wgAddress, wgReserved, wgMtu, wgPresharedKey,
      wgAllowedIPs, wgPersistentKeepalive, wgDns, noises, isActive, customDescription,
      fullConfigJson, subscriptionId, latency, lastConnected, createdAt, orderIndex ->
    Server(
      id_,
      name,
      address,
      port,
      proxyProtocol,
      uuid,
      password,
      method,
      flow,
      encryption,
      alterId,
      network,
      security,
      sni,
      fingerprint,
      publicKey,
      shortId,
      spiderX,
      path,
      host,
      serviceName,
      authority,
      alpn,
      headerType,
      xhttpMode,
      xhttpExtra,
      kcpSeed,
      quicSecurity,
      quicKey,
      finalmask,
      pinnedPeerCertSha256,
      verifyPeerCertByName,
      echConfigList,
      mldsa65Verify,
      hy2Obfs,
      hy2ObfsPassword,
      hy2UpMbps,
      hy2DownMbps,
      wgAddress,
      wgReserved,
      wgMtu,
      wgPresharedKey,
      wgAllowedIPs,
      wgPersistentKeepalive,
      wgDns,
      noises,
      isActive,
      customDescription,
      fullConfigJson,
      subscriptionId,
      latency,
      lastConnected,
      createdAt,
      orderIndex
    )
  }

  /**
   * Counts rows with no subscription whose latency has been set to a negative value. For manual
   * rows with latency null, -1 and 120, the count is 1: null is excluded by IS NOT NULL and 120 by
   * the "< 0" test. The predicate matches the one in deleteDeadManualServers.
   */
  public fun <T : Any> countDeadManualServers(mapper: (COUNT: Long) -> T): Query<T> =
      Query(-2060358043, arrayOf("servers"), driver, "Servers.sq", "countDeadManualServers",
      "SELECT COUNT(*) FROM servers WHERE subscriptionId IS NULL AND latency IS NOT NULL AND latency < 0") {
      // COUNT(*) with no GROUP BY always yields exactly one row, so the !! on column 0 does not
      // fail even when the table is empty. The count is then 0.
      cursor ->
    mapper(
      cursor.getLong(0)!!
    )
  }

  /**
   * Identity mapper, so the Query yields the raw count as a Long.
   */
  public fun countDeadManualServers(): Query<Long> = countDeadManualServers { COUNT -> COUNT }

  /**
   * Checks for any row matching all three of address, port and uuid at once. A row with the same
   * address and port but a different uuid does not count. The result is a single Boolean read from
   * column 0.
   */
  public fun <T : Any> existsByAddress(
    address: String,
    port: Long,
    uuid: String,
    mapper: (`*`: Boolean) -> T,
  ): Query<T> = ExistsByAddressQuery(address, port, uuid) { cursor ->
    mapper(
      cursor.getBoolean(0)!!
    )
  }

  /**
   * Identity mapper over the generic form. The backquoted name stands for the unnamed SELECT
   * expression "COUNT(*) > 0".
   */
  public fun existsByAddress(
    address: String,
    port: Long,
    uuid: String,
  ): Query<Boolean> = existsByAddress(address, port, uuid) { `*` -> `*` }

  /**
   * Writes every field of server in one statement. INSERT OR REPLACE makes a row that collides
   * with an existing row on a uniqueness constraint replace that row instead of failing the call.
   * Listeners are told about the change only after the statement has run.
   */
  public fun insertServer(server: Server) {
    // The trailing 54 is the number of bound parameters. It must equal the count of "?"
    // placeholders and of bind calls below.
    driver.execute(-104258646,
        "INSERT OR REPLACE INTO servers (id, name, address, port, proxyProtocol, uuid, password, method, flow, encryption, alterId, network, security, sni, fingerprint, publicKey, shortId, spiderX, path, host, serviceName, authority, alpn, headerType, xhttpMode, xhttpExtra, kcpSeed, quicSecurity, quicKey, finalmask, pinnedPeerCertSha256, verifyPeerCertByName, echConfigList, mldsa65Verify, hy2Obfs, hy2ObfsPassword, hy2UpMbps, hy2DownMbps, wgAddress, wgReserved, wgMtu, wgPresharedKey, wgAllowedIPs, wgPersistentKeepalive, wgDns, noises, isActive, customDescription, fullConfigJson, subscriptionId, latency, lastConnected, createdAt, orderIndex) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        54) {
          // Bind indexes are zero-based and follow the column list in the INSERT exactly: index 0
          // fills id, and index 53 fills orderIndex. Shifting one bind misassigns every later
          // column.
          bindString(0, server.id)
          bindString(1, server.name)
          bindString(2, server.address)
          bindLong(3, server.port)
          bindString(4, server.proxyProtocol)
          bindString(5, server.uuid)
          // Nullable fields such as password bind SQL NULL when the Server holds null.
          bindString(6, server.password)
          bindString(7, server.method)
          bindString(8, server.flow)
          bindString(9, server.encryption)
          bindLong(10, server.alterId)
          bindString(11, server.network)
          bindString(12, server.security)
          bindString(13, server.sni)
          bindString(14, server.fingerprint)
          bindString(15, server.publicKey)
          bindString(16, server.shortId)
          bindString(17, server.spiderX)
          bindString(18, server.path)
          bindString(19, server.host)
          bindString(20, server.serviceName)
          bindString(21, server.authority)
          bindString(22, server.alpn)
          bindString(23, server.headerType)
          bindString(24, server.xhttpMode)
          bindString(25, server.xhttpExtra)
          bindString(26, server.kcpSeed)
          bindString(27, server.quicSecurity)
          bindString(28, server.quicKey)
          bindString(29, server.finalmask)
          bindString(30, server.pinnedPeerCertSha256)
          bindString(31, server.verifyPeerCertByName)
          bindString(32, server.echConfigList)
          bindString(33, server.mldsa65Verify)
          bindString(34, server.hy2Obfs)
          bindString(35, server.hy2ObfsPassword)
          bindLong(36, server.hy2UpMbps)
          bindLong(37, server.hy2DownMbps)
          bindString(38, server.wgAddress)
          bindString(39, server.wgReserved)
          bindLong(40, server.wgMtu)
          bindString(41, server.wgPresharedKey)
          bindString(42, server.wgAllowedIPs)
          bindLong(43, server.wgPersistentKeepalive)
          bindString(44, server.wgDns)
          bindString(45, server.noises)
          // isActive is stored and read back as a Long, not a Boolean.
          bindLong(46, server.isActive)
          bindString(47, server.customDescription)
          bindString(48, server.fullConfigJson)
          // A null subscriptionId stores the row as a manual server, which getManualServers and
          // the dead-server statements then pick up.
          bindString(49, server.subscriptionId)
          // Binds a null latency as NULL, so the row is left out of the dead-server count until a
          // negative value is written.
          bindLong(50, server.latency)
          bindLong(51, server.lastConnected)
          bindLong(52, server.createdAt)
          bindLong(53, server.orderIndex)
        }
    // Emitting "servers" makes every Query listening on that table, including all the readers
    // above, re-run and see the new row.
    notifyQueries(-104258646) { emit ->
      emit("servers")
    }
  }

  /**
   * Sets or clears one row's latency; null clears it. Writing a negative value makes a manual row
   * count in countDeadManualServers and get removed by deleteDeadManualServers.
   */
  public fun updateLatency(latency: Long?, id: String) {
    driver.execute(-1952219801, """UPDATE servers SET latency = ? WHERE id = ?""", 2) {
          // The latency bind comes first because its placeholder comes before the id placeholder
          // in the SQL text.
          bindLong(0, latency)
          bindString(1, id)
        }
    // Notifies "servers" listeners even when no row has that id and nothing changed.
    notifyQueries(-1952219801) { emit ->
      emit("servers")
    }
  }

  /**
   * Sets or clears one row's lastConnected value, with the same binding order and notification as
   * updateLatency.
   */
  public fun updateLastConnected(lastConnected: Long?, id: String) {
    driver.execute(-419789124, """UPDATE servers SET lastConnected = ? WHERE id = ?""", 2) {
          bindLong(0, lastConnected)
          bindString(1, id)
        }
    notifyQueries(-419789124) { emit ->
      emit("servers")
    }
  }

  /**
   * Removes the row or rows whose id equals the argument. A missing id deletes nothing, but
   * listeners are still notified.
   */
  public fun deleteServer(id: String) {
    driver.execute(2086095630, """DELETE FROM servers WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(2086095630) { emit ->
      emit("servers")
    }
  }

  /**
   * The SQL text depends on the argument. For null it reads "WHERE subscriptionId IS ?" and, with
   * NULL bound, removes every manual server. For "abc" it reads "WHERE subscriptionId = ?" and
   * removes only that subscription's rows. Because the text varies, the driver gets a null
   * identifier rather than one fixed statement id.
   */
  public fun deleteBySubscription(subscriptionId: String?) {
    // A NULL id has to be matched with IS, since "= NULL" never matches.
    driver.execute(null,
        "DELETE FROM servers WHERE subscriptionId ${ if (subscriptionId == null) "IS" else "=" } ?",
        1) {
          // Binds the argument as is, so null becomes SQL NULL and pairs with the IS form chosen
          // above.
          bindString(0, subscriptionId)
        }
    // Listeners on "servers" re-run whichever form of the delete ran.
    notifyQueries(807023051) { emit ->
      emit("servers")
    }
  }

  /**
   * Deletes every row whose id is in ids with one statement. The placeholder list grows with the
   * collection, so the SQL text differs per size and is run with a null identifier.
   */
  public fun deleteServers(ids: Collection<String>) {
    // For three ids createArguments gives "(?, ?, ?)", making the statement "DELETE FROM servers
    // WHERE id IN (?, ?, ?)".
    val idsIndexes = createArguments(count = ids.size)
    // The parameter count passed is ids.size, matching the number of placeholders just built.
    driver.execute(null, """DELETE FROM servers WHERE id IN $idsIndexes""", ids.size) {
          // Binds each id to the placeholder at its iteration index, in the collection's own
          // order. Duplicate ids just fill more placeholders with the same value.
          ids.forEachIndexed { index, ids_ ->
            bindString(index, ids_)
          }
        }
    // One notification covers the whole batch, however many rows were removed.
    notifyQueries(341615178) { emit ->
      emit("servers")
    }
  }

  /**
   * Uses the same WHERE clause as countDeadManualServers, so a count taken just before this call
   * equals the number of rows it removes. Rows that belong to a subscription are never touched,
   * whatever their latency.
   */
  public fun deleteDeadManualServers() {
    // The final 0 means there are no placeholders, so no binder block is passed.
    driver.execute(1025837421,
        """DELETE FROM servers WHERE subscriptionId IS NULL AND latency IS NOT NULL AND latency < 0""",
        0)
    notifyQueries(1025837421) { emit ->
      emit("servers")
    }
  }

  /**
   * Empties the table, removing subscription rows and manual rows alike.
   */
  public fun deleteAllServers() {
    driver.execute(-1302161912, """DELETE FROM servers""", 0)
    // Listeners re-run and see an empty table, so list readers return no rows and
    // countDeadManualServers returns 0.
    notifyQueries(-1302161912) { emit ->
      emit("servers")
    }
  }

  /**
   * Renames one row. The name bind comes first to match the placeholder order in the SQL text.
   */
  public fun updateName(name: String, id: String) {
    driver.execute(-1971368091, """UPDATE servers SET name = ? WHERE id = ?""", 2) {
          bindString(0, name)
          bindString(1, id)
        }
    // Notifies "servers" listeners so any displayed list or single-server query picks up the new
    // name.
    notifyQueries(-1971368091) { emit ->
      emit("servers")
    }
  }

  /**
   * Query for getServersBySubscription that keeps subscriptionId and rebuilds the SQL on every
   * run. The IS or "=" choice is therefore made against the value the Query was created with.
   */
  private inner class BySubscriptionQuery<out T : Any>(
    public val subscriptionId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the "servers" table, the same key every writer emits, so this query is notified
     * after any change to the table.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("servers", listener = listener)
    }

    /**
     * Unregisters under the same "servers" key that addListener used, so a listener added here is
     * removed here.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("servers", listener = listener)
    }

    // A NULL id has to be matched with IS, since "= NULL" never matches.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        "SELECT servers.id, servers.name, servers.address, servers.port, servers.proxyProtocol, servers.uuid, servers.password, servers.method, servers.flow, servers.encryption, servers.alterId, servers.network, servers.security, servers.sni, servers.fingerprint, servers.publicKey, servers.shortId, servers.spiderX, servers.path, servers.host, servers.serviceName, servers.authority, servers.alpn, servers.headerType, servers.xhttpMode, servers.xhttpExtra, servers.kcpSeed, servers.quicSecurity, servers.quicKey, servers.finalmask, servers.pinnedPeerCertSha256, servers.verifyPeerCertByName, servers.echConfigList, servers.mldsa65Verify, servers.hy2Obfs, servers.hy2ObfsPassword, servers.hy2UpMbps, servers.hy2DownMbps, servers.wgAddress, servers.wgReserved, servers.wgMtu, servers.wgPresharedKey, servers.wgAllowedIPs, servers.wgPersistentKeepalive, servers.wgDns, servers.noises, servers.isActive, servers.customDescription, servers.fullConfigJson, servers.subscriptionId, servers.latency, servers.lastConnected, servers.createdAt, servers.orderIndex FROM servers WHERE subscriptionId ${ if (subscriptionId == null) "IS" else "=" } ? ORDER BY orderIndex ASC",
        mapper, 1) {
      // Binds the subscription id, or NULL when it is null, to the single placeholder.
      bindString(0, subscriptionId)
    }

    /**
     * Labels this query with the source file and query name, for example in logs.
     */
    override fun toString(): String = "Servers.sq:getServersBySubscription"
  }

  /**
   * Query for getServerById that keeps id and binds it each time the query runs.
   */
  private inner class ServerByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on "servers", so a change to any row, not only this id, makes the query re-run.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("servers", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("servers", listener = listener)
    }

    /**
     * Selects the same 54 columns in the same order as the other readers, so the shared mapper
     * indexes line up.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1761080093,
        "SELECT servers.id, servers.name, servers.address, servers.port, servers.proxyProtocol, servers.uuid, servers.password, servers.method, servers.flow, servers.encryption, servers.alterId, servers.network, servers.security, servers.sni, servers.fingerprint, servers.publicKey, servers.shortId, servers.spiderX, servers.path, servers.host, servers.serviceName, servers.authority, servers.alpn, servers.headerType, servers.xhttpMode, servers.xhttpExtra, servers.kcpSeed, servers.quicSecurity, servers.quicKey, servers.finalmask, servers.pinnedPeerCertSha256, servers.verifyPeerCertByName, servers.echConfigList, servers.mldsa65Verify, servers.hy2Obfs, servers.hy2ObfsPassword, servers.hy2UpMbps, servers.hy2DownMbps, servers.wgAddress, servers.wgReserved, servers.wgMtu, servers.wgPresharedKey, servers.wgAllowedIPs, servers.wgPersistentKeepalive, servers.wgDns, servers.noises, servers.isActive, servers.customDescription, servers.fullConfigJson, servers.subscriptionId, servers.latency, servers.lastConnected, servers.createdAt, servers.orderIndex FROM servers WHERE id = ?",
        mapper, 1) {
      // Binds id to the only placeholder, in the WHERE clause.
      bindString(0, id)
    }

    /**
     * Labels this query with the source file and query name, for example in logs.
     */
    override fun toString(): String = "Servers.sq:getServerById"
  }

  /**
   * Query for existsByAddress that keeps the three match values and binds them on each run.
   */
  private inner class ExistsByAddressQuery<out T : Any>(
    public val address: String,
    public val port: Long,
    public val uuid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on "servers", so inserting or deleting a matching row makes the Boolean re-evaluate.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("servers", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("servers", listener = listener)
    }

    /**
     * COUNT(*) > 0 always returns one row holding 1 when at least one row matches and 0 otherwise.
     * That single value is what the mapper reads as a Boolean.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1755759725,
        """SELECT COUNT(*) > 0 FROM servers WHERE address = ? AND port = ? AND uuid = ?""", mapper,
        3) {
      // Binds address, port and uuid in the order their placeholders appear in the WHERE clause.
      bindString(0, address)
      bindLong(1, port)
      bindString(2, uuid)
    }

    /**
     * Labels this query with the source file and query name, for example in logs.
     */
    override fun toString(): String = "Servers.sq:existsByAddress"
  }
}

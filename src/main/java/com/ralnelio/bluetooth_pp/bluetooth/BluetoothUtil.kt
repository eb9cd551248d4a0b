/*
 * Wraps Android Bluetooth in one singleton whose shared mutable fields hold the adapter, the
 * single GATT client connection, the GATT server, the LE advertiser and open RFCOMM sockets. init
 * must run first, because checkBlueToothPermission throws IOException until hasInit is set.
 * Client-side use runs connect, then requestMtu, writeCharacteristic, readCharacteristic and
 * setCharacteristicNotify on the stored mBluetoothGatt. Server-side use runs addGattServer and
 * startAdvertising, then sendResponse and notifyCharacteristicChanged on mBluetoothGattServer.
 * Classic links go through connectBySocket, readFromSocket and disconnectDevice, keyed by device
 * address.
 */
package com.ralnelio.bluetooth_pp.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.util.Log

import androidx.core.app.ActivityCompat

import java.io.IOException
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object BluetoothUtil {
    /**
     * These three short values are expanded by getUUID into the service, characteristic and
     * descriptor UUIDs used by getGattService and getAdvertiseData.
     */
    const val BLESERVER ="2603"
    const val BLECHARACTERISTIC = "ca01"
    const val BLEDESCRIPTOR = "da01"
    /**
     * Set by init; reading it earlier throws UninitializedPropertyAccessException, since it is
     * lateinit.
     */
    lateinit var applicationContext: Context

    val coroutineContext = Dispatchers.IO

    /**
     * Passed to AdvertiseSettings.setTimeout, where 0 means advertising has no time limit and runs
     * until stopAdvertising.
     */
    private const val ADVERTISE_TIMEOUT = 0
    /**
     * Guards the scan pair: scanBLEDevice ignores calls while this is true, and
     * stopScanBlueToothDevice ignores calls while it is false.
     */
    private var mScanning: Boolean = false
    private var scanStopJob: Job? = null
    /**
     * The one client connection that every read, write, MTU and notify call works on; each connect
     * closes and replaces it.
     */
    private var mBluetoothGatt: BluetoothGatt? = null
    /**
     * Filled by getBlueToothDevice and reused by connect until destroy clears it.
     */
    private var mBluetoothDevice: BluetoothDevice? = null
    private var mBluetoothGattServer: BluetoothGattServer? = null
    private var mBluetoothGattService: BluetoothGattService? = null
    private var mBluetoothLeAdvertiser: BluetoothLeAdvertiser? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private lateinit var bluetoothManager: BluetoothManager
    const val REQUEST_CODE_PERMISSIONS = 10
    private var hasInit = false
    fun  getAdvertiseTimeout():Int{
        return ADVERTISE_TIMEOUT
    }



    val REQUIRED_BLEPERMISSIONS = arrayOf(
        android.Manifest.permission.BLUETOOTH,
        android.Manifest.permission.BLUETOOTH_ADMIN,
        android.Manifest.permission.BLUETOOTH_CONNECT,
        android.Manifest.permission.BLUETOOTH_SCAN,
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.BLUETOOTH_ADVERTISE
    )

    /**
     * Throws before init. The default empty name turns this into an init check only, so callers
     * passing nothing get true or an exception, never false.
     */
    fun checkBlueToothPermission(permissions: String = ""): Boolean {
        if (!hasInit) {
            throw IOException("未初始化蓝牙BlueTooth！")
        }
        // An empty permission name needs no check
        if (permissions.isEmpty()) {
            return true
        }
        return ActivityCompat.checkSelfPermission(
            applicationContext.applicationContext,
            permissions
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Repeated calls return true at once and keep the first context. The manager is taken from the
     * application context so it does not hold a shorter-lived context, and the adapter is null on
     * hardware without Bluetooth.
     */
    @SuppressLint("MissingPermission")
    fun init(application: Context): Boolean {
        if (this.hasInit) {
            return true
        }

        this.applicationContext = application

        bluetoothManager =
            applicationContext.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter

        this.hasInit = true
        return true
    }

    /**
     * Clearing hasInit makes the next init run in full, and clearing the cached device makes the
     * next connect resolve its macAddress again.
     */
    fun destroy() {
        mBluetoothGatt = null
        mBluetoothDevice = null
        mBluetoothGattService = null
        bluetoothAdapter = null
        hasInit = false
    }

    /**
     * Expands a 16-bit short UUID with the Bluetooth base UUID, for example "2603" becomes
     * 00002603-0000-1000-8000-00805f9b34fb; the input must be exactly four hex digits or
     * fromString gives a different or invalid UUID.
     */
    fun getUUID(baseuuid : String):UUID{
        return UUID.fromString("0000"+baseuuid+"-0000-1000-8000-00805f9b34fb")
    }
    /**
     * With no permission name the check either returns true or throws, so after init this returns
     * the manager and before init it throws IOException.
     */
    fun getBluetoothManager():BluetoothManager?{
        if(checkBlueToothPermission()){
            return bluetoothManager
        }else{
            return null
        }
    }
    @SuppressLint("MissingPermission")
    fun getBluetoothAdapter(): BluetoothAdapter?{
        if(checkBlueToothPermission()){
            return bluetoothAdapter
        }else{
            return null
        }
    }
    /**
     * Builds a new object on each call: one primary service holding one readable, writable,
     * notifiable characteristic that carries one readable and writable descriptor.
     */
    fun getGattService(): BluetoothGattService {
        val service = BluetoothGattService(getUUID(BLESERVER),BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val character =BluetoothGattCharacteristic(getUUID(BLECHARACTERISTIC),BluetoothGattCharacteristic.PROPERTY_WRITE or  BluetoothGattCharacteristic.PROPERTY_READ or  BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
        val descriptor = BluetoothGattDescriptor(getUUID(BLEDESCRIPTOR),BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE)

        service.addCharacteristic(character)
        character.addDescriptor(descriptor)
        return service
    }


    /**
     * Opens a new server on each call and keeps only the latest reference; sendResponse and
     * notifyCharacteristicChanged dereference it with !!, so this must run before them.
     */
    @SuppressLint("MissingPermission")
    fun addGattServer(mGattServerCallback:BluetoothGattServerCallback){
        checkBluetoothPermission {
            mBluetoothGattService = getGattService()
            mBluetoothGattServer = bluetoothManager.openGattServer(applicationContext.applicationContext,mGattServerCallback)
            mBluetoothGattServer!!.addService(mBluetoothGattService)
        }
    }

    /**
     * Renames the local adapter first, because the advertise data includes the device name.
     * Returns false when there is no advertiser, the adapter is off, or BLUETOOTH_CONNECT is
     * missing on Android 12+ (the null result maps to false). True only means the start was
     * requested; success or failure arrives in mAdvertiseCallback.
     */
    @SuppressLint("MissingPermission")
    fun startAdvertising(phonename: String, mAdvertiseCallback: AdvertiseCallback): Boolean {
        return checkBluetoothPermission {
            bluetoothAdapter!!.name = phonename
            mBluetoothLeAdvertiser = bluetoothAdapter!!.bluetoothLeAdvertiser
            if (mBluetoothLeAdvertiser == null || !bluetoothAdapter!!.isEnabled) return@checkBluetoothPermission false
            Log.d("pkg", "mBluetoothLeAdvertiser != null = ${mBluetoothLeAdvertiser != null} mBluetoothAdapter.isMultipleAdvertisementSupported = ${bluetoothAdapter!!.isMultipleAdvertisementSupported}")
            mBluetoothLeAdvertiser?.startAdvertising(getAdvertiseSettings(), getAdvertiseData(), mAdvertiseCallback)
            return@checkBluetoothPermission true
        }?:false
    }

    fun stopAdvertising(mAdvertiseCallback: AdvertiseCallback): Boolean {
        // BLUETOOTH_ADVERTISE exists from Android 12 (S) on; below it only the init check applies.
        return if (checkBlueToothPermission(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) android.Manifest.permission.BLUETOOTH_ADVERTISE else "")) {
            mBluetoothLeAdvertiser?.stopAdvertising(mAdvertiseCallback)
            true
        } else {
            false
        }
    }
    /**
     * Cancelling first restarts any discovery already running; there is no permission check, and
     * nothing happens when the adapter is null.
     */
    @SuppressLint("MissingPermission")
    fun startDiscovery(){
        bluetoothAdapter?.cancelDiscovery()
        bluetoothAdapter?.startDiscovery()
    }

    @SuppressLint("MissingPermission")
    fun stopDiscovery(){
        bluetoothAdapter?.cancelDiscovery()
    }



    @SuppressLint("MissingPermission")
    fun scanBLEDevice(scancallback: ScanCallback){
        // A call while a scan is running is ignored, including its callback, so only one scan runs
        // at a time.
        if (!mScanning) {
            // BLUETOOTH_SCAN exists from Android 12 (S) on; below it only the init check applies.
            if(!checkBlueToothPermission(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) android.Manifest.permission.BLUETOOTH_SCAN else "")){
                return
            }
            var scanSettingsBuilder =  ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
            scanSettingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            // A report delay of 0 delivers each result immediately instead of batching.
            if(bluetoothAdapter!!.isOffloadedFilteringSupported){
                scanSettingsBuilder.setReportDelay(0)
            }
            // The flag is set before startScan, so a stop requested at any later point finds it
            // true.
            mScanning = true
            scanStopJob = CoroutineScope(Dispatchers.IO).launch {
                // The scan stops after 6 seconds. A manual stop cancels this timed stop, so it
                // cannot end a scan started after it.
                delay(6000) // 延迟6秒停止扫描
                stopScanBlueToothDevice(scancallback)
                Log.i("bluetooth","关闭扫描")
            }
            bluetoothAdapter!!.bluetoothLeScanner?.startScan(getScanFilter(),scanSettingsBuilder.build(),scancallback)
        }
    }
    /**
     * Clears the flag before cancelling the timed job, so the job and a manual stop cannot both
     * stop the scan, and a later scanBLEDevice call is accepted.
     */
    @SuppressLint("MissingPermission")
    fun stopScanBlueToothDevice(scancallback: ScanCallback){
        if(!mScanning) {
            return
        }
        if(!checkBlueToothPermission(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) android.Manifest.permission.BLUETOOTH_SCAN else "")){
            return
        }
        bluetoothAdapter!!.bluetoothLeScanner?.stopScan(scancallback)
        mScanning = false
        scanStopJob?.cancel()
    }

    /**
     * Connectable advertising lets a central open a GATT connection to the server that
     * addGattServer registers.
     */
    fun getAdvertiseSettings(): AdvertiseSettings {
        return AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_LOW)
            .setTimeout(getAdvertiseTimeout())
            .setConnectable(true)
            .build()
    }

    /**
     * The service UUID lets scanners filter on it; a long device name can make the packet exceed
     * the legacy advertising size, and the failure is then reported to the advertise callback.
     */
    fun getAdvertiseData(): AdvertiseData {
        return AdvertiseData.Builder()
            .setIncludeDeviceName(true)
            .setIncludeTxPowerLevel(true)
            .addServiceUuid(ParcelUuid(getUUID(BLESERVER)))
            .build()
    }
    /**
     * Holds two filters, one with no criteria and one matching a fixed device name; a scan result
     * is reported when it matches any filter in the list.
     */
    fun getScanFilter(): ArrayList<ScanFilter> {
        val filters = ArrayList<ScanFilter>()
        val filter = ScanFilter.Builder().build()
        filters.add(filter)
        val filter2 = ScanFilter.Builder()
        filter2.setDeviceName("SRTK10023140105")
        filters.add(filter2.build())
        return filters
    }


    /**
     * getRemoteDevice throws IllegalArgumentException for a malformed MAC address. The device
     * found is also cached for connect.
     */
    @SuppressLint("MissingPermission")
    fun getBlueToothDevice(macAddress:String):BluetoothDevice?{
        return if(checkBlueToothPermission()) {
            mBluetoothDevice = bluetoothAdapter!!.getRemoteDevice(macAddress)
            if (mBluetoothDevice == null) throw IOException("获取不到BluetoothDevice")
            else mBluetoothDevice
        }else{
            null
        }
    }
    /**
     * False when no connection exists or the request is not started; the MTU actually granted
     * arrives later in onMtuChanged of the callback given to connect.
     */
    @SuppressLint("MissingPermission")
    fun requestMtu(size:Int=512): Boolean {
        return checkBlueToothPermission()&&(mBluetoothGatt?.requestMtu(size)?:false)
    }

    /**
     * Closing the old client first keeps a single connection. autoConnect is false, so this is a
     * direct attempt over LE that prefers the 1M or 2M PHY. The returned object exists before the
     * link is up, and connection state arrives in callback. Returns null without BLUETOOTH_CONNECT
     * on Android 12+.
     */
    @SuppressLint("MissingPermission")
    fun connect(macAddress:String,callback: BluetoothGattCallback): BluetoothGatt? {
        return checkBluetoothPermission {
            mBluetoothGatt?.close()
            // The device is cached after the first call, so later calls reconnect to it and ignore
            // macAddress until destroy clears it.
            if(mBluetoothDevice==null){
                getBlueToothDevice(macAddress)
                mBluetoothGatt=mBluetoothDevice!!.connectGatt(applicationContext.applicationContext,false,callback,BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK or BluetoothDevice.PHY_LE_2M_MASK)
            }else{
                mBluetoothGatt=mBluetoothDevice!!.connectGatt(applicationContext.applicationContext,false,callback,BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK or BluetoothDevice.PHY_LE_2M_MASK)
            }
            return@checkBluetoothPermission mBluetoothGatt
        }

    }


    /**
     * Keeps each connected socket by address so disconnectDevice can close it; connecting again to
     * the same address overwrites the entry.
     */
    private  val bluetoothSocketMap: HashMap<String, BluetoothSocket> = HashMap()
    /**
     * BluetoothSocket.connect blocks until the link is made or fails, so callers run this off the
     * main thread. On failure the socket is closed, the exception is printed and null is returned.
     */
    @SuppressLint("MissingPermission")
    fun connectBySocket(address:String): BluetoothSocket? {
        return checkBluetoothPermission{
            val device = bluetoothAdapter!!.getRemoteDevice(address)
            val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
            return@checkBluetoothPermission try {
                val btSocket = device.createRfcommSocketToServiceRecord(uuid)
                Log.i("bluetooth", "连接:" + device.address)
                try {
                    btSocket.connect()
                } catch (e: IOException) {
                    btSocket.close()
                    throw e
                }
                bluetoothSocketMap[address] = btSocket
                Log.i("bluetooth", "连接成功:$address")
                return@checkBluetoothPermission btSocket
            } catch (e: Exception) {
                e.printStackTrace()
                return@checkBluetoothPermission null
            }
        }
    }

    /**
     * Below Android 12 the block runs with no check at all, not even for init. On Android 12+ it
     * throws before init, returns null without BLUETOOTH_CONNECT, and otherwise returns the
     * block's result.
     */
    private fun <T> checkBluetoothPermission(block: () -> T): T? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && !checkBlueToothPermission(android.Manifest.permission.BLUETOOTH_CONNECT)) {
                return null
        } else {
            return block()
        }
    }
    /**
     * Reads on IO and hands each chunk to callback on the main thread. A new 1024-byte buffer per
     * pass means every delivered array is its own copy trimmed to the count read, for example a
     * read of 5 gives a 5-byte array. One chunk may hold part of a message or several messages.
     */
    @SuppressLint("MissingPermission")
    fun readFromSocket(btSocket: BluetoothSocket, callback: (ByteArray) -> Unit) {
            CoroutineScope(Dispatchers.IO).launch {
            Log.i("bluetooth", "开始读取数据:${btSocket.remoteDevice.address}")
            try {
                // This loop ends when read throws IOException, for example after
                // disconnectDevice closes the socket, or when the stream ends.
                while (true) {
                    val buffer = ByteArray(1024)

                    // Data ends after the count that read returns; -1 marks the end of the stream.
                    val endIndex = withContext(Dispatchers.IO) {
                        btSocket.inputStream.read(buffer)
                    }
                    val data = if (endIndex != -1) {
                        buffer.copyOf(endIndex)
                    } else {
                        break

                    }
                    withContext(Dispatchers.Main) {
                        callback.invoke(data)
                    }
                }
            }catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Closing the socket makes a pending read in readFromSocket throw, which ends that loop.
     */
    @SuppressLint("MissingPermission")
    fun disconnectDevice(address:String){
        bluetoothSocketMap[address]?.close()
    }

    /**
     * disconnect ends the link and close frees the client; both are skipped when no connection
     * exists.
     */
    @SuppressLint("MissingPermission")
    fun disConnect(){
        checkBluetoothPermission {
            mBluetoothGatt?.disconnect()
            mBluetoothGatt?.close()
        }
    }


    /**
     * The list is empty until service discovery on this connection has completed.
     */
    fun getBlueToothGattService(gatt: BluetoothGatt):List<BluetoothGattService>{
        return gatt.services
    }



    /**
     * The service and characteristic must already be discovered on the connected device, otherwise
     * getService or getCharacteristic returns null and the chained call throws.
     */
    @SuppressLint("MissingPermission")
    fun writeCharacteristic(srvuuid:String,charuuid:String,byteArray: ByteArray){
        checkBluetoothPermission {
            if(mBluetoothGatt==null){
                return@checkBluetoothPermission
            }

            val bgc = mBluetoothGatt!!.getService(getUUID(srvuuid)).getCharacteristic(getUUID(charuuid))
            // From API 33 the value is passed with WRITE_TYPE_NO_RESPONSE; below it the value is
            // stored on the characteristic and the characteristic's own write type applies.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
                mBluetoothGatt!!.writeCharacteristic(
                    bgc,
                    byteArray,
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                )
            }else{
                bgc.setValue(byteArray)
                mBluetoothGatt!!.writeCharacteristic(bgc)
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic,byteArray: ByteArray){
        checkBluetoothPermission {
            if(mBluetoothGatt==null){
                return@checkBluetoothPermission
            }
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
                mBluetoothGatt!!.writeCharacteristic(
                    characteristic,
                    byteArray,
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                )
            }else{
                characteristic.setValue(byteArray)
                mBluetoothGatt!!.writeCharacteristic(characteristic)
            }
        }
    }

    /**
     * readCharacteristic only starts an asynchronous read, so this returns the value the
     * characteristic object holds at that moment; the value read from the device arrives later in
     * onCharacteristicRead.
     */
    @SuppressLint("MissingPermission")
    fun readCharacteristic(characteristic: BluetoothGattCharacteristic):ByteArray?{
        return checkBluetoothPermission {
            mBluetoothGatt?.readCharacteristic(characteristic) ?: return@checkBluetoothPermission null
            return@checkBluetoothPermission characteristic.value
        }
    }
    /**
     * Answers a request received through the server callback, whose requestId and offset must be
     * passed back unchanged; the status is always GATT_SUCCESS.
     */
    @SuppressLint("MissingPermission")
    fun sendResponse(device:BluetoothDevice,requestId:Int,offset :Int,value:ByteArray){
        checkBluetoothPermission {
            mBluetoothGattServer!!.sendResponse(device,requestId,BluetoothGatt.GATT_SUCCESS,offset,value)
        }
    }

    /**
     * Only controls whether this client passes notifications to its callback; the remote side
     * sends them only after its client configuration descriptor is written.
     */
    @SuppressLint("MissingPermission")
    fun setCharacteristicNotify(characteristic: BluetoothGattCharacteristic, bool: Boolean){
        checkBluetoothPermission{
            mBluetoothGatt?.setCharacteristicNotification(characteristic,bool)
        }
    }

    /**
     * confirm is false, so a notification rather than an indication is sent and the client does
     * not acknowledge it.
     */
    @SuppressLint("MissingPermission")
    fun notifyCharacteristicChanged(device:BluetoothDevice,characteristic: BluetoothGattCharacteristic, byteArray: ByteArray){
        checkBluetoothPermission{
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
                mBluetoothGattServer!!.notifyCharacteristicChanged(device,characteristic,false,byteArray)
            }else{
                characteristic.setValue(byteArray)
                mBluetoothGattServer!!.notifyCharacteristicChanged(device,characteristic,false)
            }
        }
    }
    /**
     * Has no permission check and throws NullPointerException when the adapter is null, as it is
     * before init, after destroy, or on hardware without Bluetooth.
     */
    fun getRemoteDevice(address: String): BluetoothDevice {
        return bluetoothAdapter!!.getRemoteDevice(address)
    }
}

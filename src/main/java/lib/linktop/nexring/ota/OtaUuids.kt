package lib.linktop.nexring.ota

import java.util.UUID

/**
 * The SUOTA service and its characteristics. OtaTool's upgrade uses the memory device, patch length
 * ("packet"), patch data ("data"), status ("notify") and patch data size characteristics. The block
 * header, finish and checksum UUIDs are not part of the SUOTA service; SuOtaCallback still tells
 * their events apart, and OtaTool's mode-1 upgrade never uses them.
 */
object OtaUuids {
    private val SERVICE: UUID = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb")
    private val MEM_DEV: UUID = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34")
    private val PATCH_LEN: UUID = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31")
    private val PATCH_DATA: UUID = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2")
    private val SERV_STATUS: UUID = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88")
    private val VERSION: UUID = UUID.fromString("64b4e8b5-0de5-401b-a21d-acc8db3b913a")
    private val PATCH_DATA_SIZE: UUID = UUID.fromString("42c3dfdd-77be-4d9c-8454-8f875267fb3b")
    private val MTU: UUID = UUID.fromString("b7de1eea-823d-43bb-a3af-c4903dfce23c")
    private val L2CAP_PSM: UUID = UUID.fromString("61c8849c-f639-4765-946e-5c3419bebb2a")
    private val BLOCK_HEADER: UUID = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c89")
    private val FINISH: UUID = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c8a")
    private val CHECKSUM: UUID = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c8b")

    fun serviceUuid(): UUID = SERVICE
    fun memDevUuid(): UUID = MEM_DEV
    fun packetUuid(): UUID = PATCH_LEN
    fun dataUuid(): UUID = PATCH_DATA
    fun notifyUuid(): UUID = SERV_STATUS
    fun versionUuid(): UUID = VERSION
    fun patchDataSizeUuid(): UUID = PATCH_DATA_SIZE
    fun mtuUuid(): UUID = MTU
    fun l2capPsmUuid(): UUID = L2CAP_PSM
    fun blockHeaderUuid(): UUID = BLOCK_HEADER
    fun finishUuid(): UUID = FINISH
    fun checksumUuid(): UUID = CHECKSUM
}

/*
 * Describes one read, write or notify request on a named characteristic, with a payload slot
 * chosen by dataType.
 */
package com.pelbenex.traincontroller

class TrainCommand(@JvmField var commandType: CommandType, @JvmField var characteristic: String) {
    @JvmField
    var dataType = DataType.Unknown
    @JvmField
    var dataAsInteger: Int? = null
    /**
     * The init block runs before any secondary constructor body, so integerType starts at 0 and
     * only the Int constructor replaces it.
     */
    @JvmField
    var integerType: Int
    @JvmField
    var dataAsString: String? = null
    @JvmField
    var dataAsByteArray: ByteArray? = null

    /**
     * Every secondary constructor chains through this one, so dataType is set before the payload
     * field is filled.
     */
    constructor(commandType: CommandType, characteristic: String, dataType: DataType) : this(commandType, characteristic) {
        this.dataType = dataType
    }

    constructor(commandType: CommandType, characteristic: String, dataType: DataType, value: String) : this(commandType, characteristic,
        dataType) {
        dataAsString = value
    }

    constructor(commandType: CommandType, characteristic: String, dataType: DataType, value: ByteArray) : this(commandType, characteristic,
        dataType) {
        dataAsByteArray = value
    }

    /**
     * The value may be null, and dataAsInteger is then null whatever dataType was passed.
     */
    constructor(commandType: CommandType, characteristic: String, dataType: DataType, value: Int?, integerType: Int) : this(commandType, characteristic,
        dataType) {
        dataAsInteger = value
        this.integerType = integerType
    }

    enum class CommandType {
        Unknown,
        Read,
        Write,
        Notify
    }

    enum class DataType {
        Unknown,
        CharArray,
        ByteArray,
        Integer
    }

    init {
        integerType = 0
    }
}

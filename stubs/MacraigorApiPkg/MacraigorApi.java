package MacraigorApiPkg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntToLongFunction;

// Stand-in for the JNI interface of a Macraigor USB Wiggler JTAG probe and the CN3860 EVB at the
// other end of its cable. It simulates the probe and the board in memory and drives no hardware.
public class MacraigorApi {

    // The simulated board: its scan chain, and the CPU of each chain device
    final static String DEVICE = "UsbWiggler";
    final static String PORT = "USB0";
    final static int[] BOARD_JTAG_IDS = new int[16];
    final static int DEVICE_IR_LENGTH = 5;
    final static String CPU = "N3/CN38xx/CN36xx";
    final static long RESET_VECTOR = 0xFFFFFFFFBFC00000L;
    final static int POLL_INSTRUCTIONS = 10000; // executed each time a running core is polled
    final static long RESERVED_INSTRUCTION = 10 << 2; // Cause ExcCode of an unknown instruction
    final static int PC = 32; // registers are r0 to r31, then pc

    static {
        Arrays.fill(BOARD_JTAG_IDS, 0x10400399);
    }

    String Error = "";
    String Status = "CableDisconnected";
    boolean Open = false;
    boolean Initialized = false;
    boolean Running = false;
    int[] ChainIds = new int[0];
    long[] Registers = new long[PC + 1];
    long Cause = 0;
    Map<Long, Byte> Memory = new HashMap<>();
    Map<Integer, Long> SoftwareBreakpoints = new HashMap<>();
    Map<Integer, Long> HardwareBreakpoints = new HashMap<>();

    // ---------------------------  Probe and scan chain ------------------------------

    public boolean SetConnection(String device, String port, String options) {
        if (!DEVICE.equals(device) || !PORT.equals(port)) {
            return Fail("No " + device + " probe on " + port);
        }
        Open = true; // an open probe keeps the target as it is
        return true;
    }

    public String ErrorText() {
        return Error;
    }

    /**
     * The stub ignores speed, while a real probe clocks the scan chain at the requested rate.
     */
    public boolean AnalyzeJtagScanChain(int speed) {
        if (!Open) {
            return Fail("Probe not connected");
        }
        ChainIds = BOARD_JTAG_IDS.clone();
        return true;
    }

    public int JtagScanChainDeviceCount() {
        return ChainIds.length;
    }

    public int JtagScanChainJtagID(int index) {
        return ChainIds[index];
    }

    public int JtagScanChainIRLength() {
        return ChainIds.length * DEVICE_IR_LENGTH; // the whole chain
    }

    // ---------------------------  Target control ------------------------------

    // One CPU name per chain device; the cores enter debug mode halted
    public boolean InitializeTarget(int speed, String[] cpu_list) {
        if (!Open) {
            return Fail("Probe not connected");
        }
        if (cpu_list.length != BOARD_JTAG_IDS.length) {
            return Fail(cpu_list.length + " CPUs given for " + BOARD_JTAG_IDS.length + " chain devices");
        }
        for (String cpu : cpu_list) {
            if (!CPU.equals(cpu)) {
                return Fail("Unknown CPU " + cpu);
            }
        }
        Initialized = true;
        Running = false;
        return true;
    }

    /**
     * The stub checks the index and stores it nowhere, so every chain device shares one register
     * file, one memory and one breakpoint set. On real hardware, selecting a device directs later
     * calls to that core alone.
     */
    public boolean SetActiveDevice(int index) {
        if (!Ready()) {
            return false;
        }
        if (index < 0 || index >= BOARD_JTAG_IDS.length) {
            return Fail("No device " + index + " on the scan chain");
        }
        return true;
    }

    // Polls the target; a running core executes meanwhile
    public boolean GetStatus() {
        if (!Open) {
            Status = "CableDisconnected";
            return false;
        }
        // The simulated core advances only while GetStatus polls it, running at most
        // POLL_INSTRUCTIONS steps per call. A real target keeps running on its own between polls.
        for (int i = 0; i < POLL_INSTRUCTIONS && Running; i++) {
            Running = Step() && !BreakpointAt(Registers[PC]);
        }
        Status = Running ? "Running" : "Stopped";
        return true;
    }

    public String StatusText() {
        return Status;
    }

    public boolean ResetHaltTarget() {
        if (!Ready()) {
            return false;
        }
        Arrays.fill(Registers, 0);
        Registers[PC] = RESET_VECTOR;
        Cause = 0;
        Running = false;
        return true;
    }

    public boolean RunTargetFromPC() {
        Running = Ready();
        return Running;
    }

    public boolean RunTargetFromAddress(long address) {
        if (!Halted()) {
            return false;
        }
        Registers[PC] = address;
        return RunTargetFromPC();
    }

    public boolean StopTarget() {
        Running = false;
        return Ready();
    }

    // Executes count instructions, a jump with its delay slot as one
    public boolean SingleStep(int count, long[] pcCause) {
        if (!Halted()) {
            return false;
        }
        boolean result = true;
        for (int i = 0; i < count && result; i++) {
            result = Step();
        }
        pcCause[0] = Registers[PC];
        pcCause[1] = Cause;
        return result;
    }

    public boolean TerminateTarget() {
        Open = false;
        Initialized = false;
        Running = false;
        return true;
    }

    // ---------------------------  Registers ------------------------------

    public int GeneralPurposeRegisterListCount() {
        return PC - 1;
    }

    public String GeneralPurposeRegisterNameList(int index) {
        return "r" + (index + 1);
    }

    public String GetProgramCounterName() {
        return "pc";
    }

    // Reads consecutive registers starting at the named one
    public boolean ReadRegister(String name, long[] values) {
        int first = RegisterIndex(name, values.length);
        if (first < 0) {
            return false;
        }
        System.arraycopy(Registers, first, values, 0, values.length);
        return true;
    }

    // Writes consecutive registers starting at the named one
    public boolean WriteRegister(String name, long[] values) {
        int first = RegisterIndex(name, values.length);
        for (int i = 0; first >= 0 && i < values.length; i++) {
            SetRegister(first + i, values[i]);
        }
        return first >= 0;
    }

    public boolean ReadGeneralPurposeRegisters(long[] values) {
        return ReadRegister(GeneralPurposeRegisterNameList(0), values);
    }

    // Index of the named register when count registers from it exist on a halted core, else -1
    private int RegisterIndex(String name, int count) {
        if (!Halted()) {
            return -1;
        }
        String lower = name.toLowerCase(); // "R1" is "r1"
        int index = 0;
        while (index < Registers.length && !lower.equals(index == PC ? "pc" : "r" + index)) {
            index++;
        }
        if (index == Registers.length || index + count > Registers.length) {
            Fail(index == Registers.length ? "Unknown register " + name : count + " registers from " + name);
            return -1;
        }
        return index;
    }

    private void SetRegister(int index, long value) {
        if (index != 0) { // r0 always reads 0
            Registers[index] = value;
        }
    }

    // ---------------------------  Memory ------------------------------

    public int DecodeAddressSpace(String name) {
        return "MainMemory".equals(name) ? 0 : -1;
    }

    /**
     * The stub ignores verify, where a real probe reads the written data back to check it when
     * verify is set.
     */
    public boolean WriteMemory(long address, int space, boolean verify, int[] data) {
        return Write(address, space, data.length, 4, i -> data[i]);
    }

    public boolean WriteMemory(long address, int space, boolean verify, short[] data) {
        return Write(address, space, data.length, 2, i -> data[i]);
    }

    public boolean WriteMemory(long address, int space, boolean verify, byte[] data) {
        return Write(address, space, data.length, 1, i -> data[i]);
    }

    public boolean ReadMemory(long address, int space, byte[] data) {
        if (!Access(space)) {
            return false;
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Load(address + i, 1);
        }
        return true;
    }

    public boolean ReadMemory(long address, int space, int[] data) {
        if (!Access(space)) {
            return false;
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = (int) Load(address + 4L * i, 4);
        }
        return true;
    }

    // Writes a pattern over size bytes in width-byte units, then reads each unit back
    public boolean RAMTest(long address, int space, int width, int size) {
        if (!Access(space)) {
            return false;
        }
        for (long offset = 0; offset < size; offset += width) {
            Store(address + offset, ~(address + offset), width);
        }
        for (long offset = 0; offset < size; offset += width) {
            long expected = ~(address + offset) & (-1L >>> (64 - 8 * width));
            if (Load(address + offset, width) != expected) {
                return Fail("RAM test failed at 0x" + Long.toHexString(address + offset));
            }
        }
        return true;
    }

    // Stores count values of size bytes each from address on
    private boolean Write(long address, int space, int count, int size, IntToLongFunction value) {
        if (!Access(space)) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            Store(address + (long) size * i, value.applyAsLong(i), size);
        }
        return true;
    }

    // Stores the low size bytes of value big-endian
    private void Store(long address, long value, int size) {
        for (int i = 0; i < size; i++) {
            Memory.put(address + i, (byte) (value >>> (8 * (size - 1 - i))));
        }
    }

    // Loads size bytes big-endian, unwritten bytes reading 0
    private long Load(long address, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (Memory.getOrDefault(address + i, (byte) 0) & 0xFF);
        }
        return value;
    }

    private boolean Access(int space) {
        return Halted() && (space == 0 || Fail("No address space " + space));
    }

    // ---------------------------  Program images ------------------------------

    // Copies each loadable segment of a 32-bit big-endian ELF to its address
    public boolean DownloadImage(String file, int space, int width) {
        if (!Access(space)) {
            return false;
        }
        try {
            ByteBuffer elf = ReadElf(file);
            for (int i = 0; i < elf.getShort(44); i++) {
                int header = elf.getInt(28) + i * elf.getShort(42);
                if (elf.getInt(header) == 1) { // PT_LOAD
                    byte[] segment = new byte[elf.getInt(header + 20)];
                    elf.get(elf.getInt(header + 4), segment, 0, elf.getInt(header + 16));
                    WriteMemory(elf.getInt(header + 8), space, false, segment);
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return Fail("Cannot download " + file + ": " + e);
        }
    }

    // Entry point of the image, or -1
    public long LoadImageStartsAt(String file) {
        try {
            return ReadElf(file).getInt(24);
        } catch (IOException | RuntimeException e) {
            Fail("Cannot read " + file + ": " + e);
            return -1;
        }
    }

    private ByteBuffer ReadElf(String file) throws IOException {
        ByteBuffer elf = ByteBuffer.wrap(Files.readAllBytes(Paths.get(file)));
        if (elf.getInt(0) != 0x7F454C46 || elf.get(4) != 1 || elf.get(5) != 2) {
            throw new IOException("not a 32-bit big-endian ELF");
        }
        return elf;
    }

    // ---------------------------  Breakpoints ------------------------------

    public boolean SetSoftwareBreakpoint(int number, int space, long address) {
        if (!Access(space)) {
            return false;
        }
        SoftwareBreakpoints.put(number, address);
        return true;
    }

    public boolean SetHardwareBreakpoint(int number, long address) {
        if (!Ready()) {
            return false;
        }
        HardwareBreakpoints.put(number, address);
        return true;
    }

    public boolean ClearSoftwareBreakpoint(int number) {
        return SoftwareBreakpoints.remove(number) != null || Fail("No software breakpoint " + number);
    }

    public boolean ClearHardwareBreakpoint(int number) {
        return HardwareBreakpoints.remove(number) != null || Fail("No hardware breakpoint " + number);
    }

    // Finds a set breakpoint at address, giving its number and whether it is a software one
    public boolean BreakpointMatchesThisAddress(long address, int[] number, boolean[] software) {
        for (int kind = 0; kind < 2; kind++) {
            for (Map.Entry<Integer, Long> breakpoint : (kind == 0 ? SoftwareBreakpoints : HardwareBreakpoints).entrySet()) {
                if (breakpoint.getValue() == address) {
                    number[0] = breakpoint.getKey();
                    software[0] = kind == 0;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean BreakpointAt(long address) {
        return SoftwareBreakpoints.containsValue(address) || HardwareBreakpoints.containsValue(address);
    }

    // ---------------------------  The core ------------------------------

    // Executes the instruction at pc, a jump with its delay slot; false halts the core
    private boolean Step() {
        long pc = Registers[PC];
        int word = (int) Load(pc, 4);
        if (word >>> 26 != 2) { // not J
            return Execute(word, pc + 4);
        }
        Registers[PC] = pc + 4;
        return Execute((int) Load(pc + 4, 4), ((pc + 4) & ~0x0FFFFFFFL) | ((word & 0x03FFFFFFL) << 2));
    }

    // Executes SLL, ADDI, ORI or LUI, then goes on at next; another instruction halts at pc
    private boolean Execute(int word, long next) {
        int rs = (word >>> 21) & 31;
        int rt = (word >>> 16) & 31;
        long immediate = (short) word;
        switch (word >>> 26) {
            case 0:
                if ((word & 0x3F) != 0) {
                    return Unknown(word);
                }
                SetRegister((word >>> 11) & 31, (int) Registers[rt] << ((word >>> 6) & 31));
                break;
            case 8:
                // ADDI here wraps silently on overflow, unlike a real MIPS core, where ADDI raises
                // an integer overflow exception.
                SetRegister(rt, (int) (Registers[rs] + immediate));
                break;
            case 13:
                SetRegister(rt, Registers[rs] | (immediate & 0xFFFF));
                break;
            case 15:
                SetRegister(rt, immediate << 16);
                break;
            default:
                return Unknown(word);
        }
        Registers[PC] = next;
        return true;
    }

    private boolean Unknown(int word) {
        Cause = RESERVED_INSTRUCTION;
        return Fail(String.format("Unsupported instruction 0x%08X at 0x%016X", word, Registers[PC]));
    }

    // ---------------------------  Checks ------------------------------

    private boolean Ready() {
        return Initialized || Fail("Target not initialized");
    }

    private boolean Halted() {
        return Ready() && (!Running || Fail("Target is running"));
    }

    // Leaves the reason for ErrorText
    private boolean Fail(String reason) {
        Error = reason;
        return false;
    }
}

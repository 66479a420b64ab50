/*
 * Runs an ordered JUnit suite that tests a multi-chip board over a JTAG probe, making every target
 * call through one shared JNI wrapper. The wrapper is created in setUpBeforeClass and terminated
 * in tearDownAfterClass. The tests run in sequence: scan-chain analysis, connect, reset/run/stop,
 * register and RAM checks, executing hand-built opcodes, then downloading an image and stopping at
 * breakpoints. Later tests rely on the connection and the halted state left by earlier ones, so
 * DeclaredOrder fixes the run order. Each failed call is reported through an assertion message
 * that appends ErrorText.
 */
package BoardTest;

import MacraigorApiPkg.MacraigorApi;

import UnsignedNumberPkg.UnsignedNumber;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.OrderWith;
import org.junit.runner.manipulation.Ordering;
import org.junit.runner.manipulation.Sorter;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

/**
 * OrderWith swaps JUnit's default method order for DeclaredOrder, so every test that opens by
 * asserting "Stopped" runs after SetupTarget has halted the target.
 */
@OrderWith(CN3860_EVB.DeclaredOrder.class)
public class CN3860_EVB {

    // Runs the tests in the order they are declared below
    public static class DeclaredOrder extends Sorter implements Ordering.Factory {
        static final List<String> TEST_ORDER = Arrays.asList("ScanChainAnalysis", "ConnectToTarget", "SetupTarget",
                "CpuRegistersTest", "WriteThenReadMemory", "RAMTest", "InsertAndRunOpcodesTest", "RunProgram");

        public DeclaredOrder() {
            // Sorts each test Description by its method's index in TEST_ORDER. For example,
            // RAMTest (index 5) runs after WriteThenReadMemory (index 4).
            super(Comparator.comparingInt((Description test) -> TEST_ORDER.indexOf(test.getMethodName())));
        }

        /**
         * Sorter is already an Ordering, so the factory that OrderWith instantiates can return
         * this same comparator-backed instance.
         */
        public Ordering create(Ordering.Context context) {
            return this;
        }
    }

    /**
     * Shared by all tests and null until setUpBeforeClass assigns it. Its connection state carries
     * over from one test to the next.
     */
    static MacraigorApi MacraigorApiJni; // JNI interface

    //////////// Board specific JTAG Support ////////////
    final static long RAM_START = 0xFFFFFFFFA0000000L; // Start of Ram (sign extended 0xA0000000)
    /**
     * Passed as the length to the RAMTest call, so the test covers 2048 bytes starting at
     * RAM_START.
     */
    final static int RAM_SIZE = 2048; //Number in bytes
    /////////////////////////////////////////////////////////////////
    final static String MACRAIGOR_JTAG_DEVICE = "UsbWiggler";
    /**
     * Passed, together with MACRAIGOR_JTAG_DEVICE, to every SetConnection call.
     */
    final static String USB_PORT = "USB0"; // USB port of the Macraigor JTAG device
    /**
     * Used both for scan-chain analysis and for target initialisation.
     */
    final static int JTAG_SPEED = 2;


    /**
     * main routine using the standard JUnit runner
     *
     * @param args - blank
     */
    public static void main(String[] args) {
        // JUnitCore.main runs this class and then exits the JVM with a nonzero status if any test
        // fails.
        JUnitCore.main(CN3860_EVB.class.getName());
    }

    // ---------------------------  Init and Closing routines ------------------------------
    // Both run once at the beginning and end of test      
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        System.out.print("Cavium CN3860 EVB Board Test\n");
        // The single wrapper instance that all tests and tearDownAfterClass use.
        MacraigorApiJni = new MacraigorApi();
    }

    /**
     * Runs even after failed tests, so TerminateTarget is reached as long as setUpBeforeClass
     * created the wrapper.
     */
    @AfterClass
    public static void tearDownAfterClass() throws Exception {
        // Disconnect and terminate target when test complete
        MacraigorApiJni.TerminateTarget();
    }


    // ----------------------------------------------------------------------
    // ---------------------------  Tests ------------------------------
    // ----------------------------------------------------------------------    
    // Run targets over JTAG including setting breakpoints, etc. 

    @Test
    public void ScanChainAnalysis() {
        final int EXPECTED_JTAG_ID = 0x400399;
        // Keeps the low 28 bits of each ID and drops the top four. For example, 0x10400399 &
        // 0x0FFFFFFF gives 0x00400399, which matches EXPECTED_JTAG_ID.
        final int EXPECTED_JTAG_ID_MASK = 0xFFFFFFF; // do not include process revision
        final int EXPECTED_CHIP_COUNT = 16;
        final int EXPECTED_IR_LENGTH = 80;

        // Opens the probe before the chain is analysed. ConnectToTarget opens it again with the
        // same arguments.
        boolean result = MacraigorApiJni.SetConnection(MACRAIGOR_JTAG_DEVICE, USB_PORT, "");
        Assert.assertTrue("Set Connection " + MacraigorApiJni.ErrorText(), result);

        // analyze scan chain
        result = MacraigorApiJni.AnalyzeJtagScanChain(JTAG_SPEED);
        Assert.assertTrue("Analyze scan chain " + MacraigorApiJni.ErrorText(), result);
        // The count is checked before the loop, so the loop bound EXPECTED_CHIP_COUNT equals the
        // number of devices actually found.
        int number_of_chips = MacraigorApiJni.JtagScanChainDeviceCount();
        assertThat("Number of chips found on scan chain", number_of_chips, is(EXPECTED_CHIP_COUNT));

        for (int i = 0; i < EXPECTED_CHIP_COUNT; i++) {
            int id = MacraigorApiJni.JtagScanChainJtagID(i);
            id = id & EXPECTED_JTAG_ID_MASK; // dont use version ID
            assertEquals("JTAG Chip ID", id, EXPECTED_JTAG_ID);
        }

        // The IR length is read once for the chain as a whole, after the per-device ID checks.
        int ir_length = MacraigorApiJni.JtagScanChainIRLength();
        assertThat("IR length", ir_length, is(EXPECTED_IR_LENGTH));
    }

    @Test
    public void ConnectToTarget() {

        // One CPU entry per device on the scan chain
        final String[] CPU_LIST = {"N3/CN38xx/CN36xx", "N3/CN38xx/CN36xx", "N3/CN38xx/CN36xx", "N3/CN38xx/CN36xx",
                "N3/CN38xx/CN36xx", "N3/CN38xx/CN36xx", "N3/CN38xx/CN36xx", "N3/CN38xx/CN36xx",
                "N3/CN38xx/CN36xx", "N3/CN38xx/CN36xx", "N3/CN38xx/CN36xx", "N3/CN38xx/CN36xx",
                "N3/CN38xx/CN36xx", "N3/CN38xx/CN36xx", "N3/CN38xx/CN36xx", "N3/CN38xx/CN36xx"
        };

        boolean result = MacraigorApiJni.SetConnection(MACRAIGOR_JTAG_DEVICE, USB_PORT, "");
        Assert.assertTrue("Set Connection " + MacraigorApiJni.ErrorText(), result);

        // CPU_LIST has one entry for each of the 16 devices the scan-chain test expects.
        result = MacraigorApiJni.InitializeTarget(JTAG_SPEED, CPU_LIST);
        Assert.assertTrue("Intialize Target " + MacraigorApiJni.ErrorText(), result);

        // use the first device on the chain
        result = MacraigorApiJni.SetActiveDevice(0);
        // Device 0 becomes the target for every later register, memory and breakpoint call in the
        // suite.
        Assert.assertTrue("SetActiveDevice " + MacraigorApiJni.ErrorText(), result);

        MacraigorApiJni.GetStatus();
        // Each status check in this suite calls GetStatus first and then compares StatusText. This
        // one only rejects the "CableDisconnected" state.
        assertThat("Connection Failed", MacraigorApiJni.StatusText(), is(not("CableDisconnected")));
    }

    @Test
    public void SetupTarget() {

        // Reset and halt, then run the target for a while and stop it again
        boolean result = MacraigorApiJni.ResetHaltTarget();
        // After reset-and-halt, the target must report "Stopped" before it is run.
        Assert.assertTrue("ResetTarget " + MacraigorApiJni.ErrorText(), result);
        MacraigorApiJni.GetStatus();
        assertEquals("Target Should be halted", "Stopped", MacraigorApiJni.StatusText());
        result = MacraigorApiJni.RunTargetFromPC();
        Assert.assertTrue("RunTargetFromPC " + MacraigorApiJni.ErrorText(), result);
        // let run for 6 second
        try {
            // Lets the target run freely for 6000 ms. An interrupt is only printed, and the test
            // still goes on to stop the target.
            Thread.sleep(6000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        result = MacraigorApiJni.StopTarget();
        Assert.assertTrue("StopTarget " + MacraigorApiJni.ErrorText(), result);
        MacraigorApiJni.GetStatus();
        assertEquals("Target Should be halted", "Stopped", MacraigorApiJni.StatusText());

        //Read R1 Register
        long[] register_value = {0x11223344};
        // The array is a buffer that receives r1, so its initial value is overwritten by a
        // successful read.
        result = MacraigorApiJni.ReadRegister("r1", register_value);
        Assert.assertTrue("Write r1 Register " + MacraigorApiJni.ErrorText(), result);
        //Write main memory at RAM start with int, short and byte values
        int[] int_mm_register_value = {0xAABBCCDD};
        // The int, short and byte writes all start at RAM_START with different element widths, so
        // each later write overwrites part of the earlier ones.
        result = MacraigorApiJni.WriteMemory(RAM_START, MacraigorApiJni.DecodeAddressSpace("MainMemory"), false, int_mm_register_value);
        Assert.assertTrue("Write mm reg" + MacraigorApiJni.ErrorText(), result);
        short[] short_mm_register_value = {0x1122};
        result = MacraigorApiJni.WriteMemory(RAM_START, MacraigorApiJni.DecodeAddressSpace("MainMemory"), false, short_mm_register_value);
        Assert.assertTrue("Write mm reg" + MacraigorApiJni.ErrorText(), result);
        byte[] byte_mm_register_value = {(byte) 0xDE};
        result = MacraigorApiJni.WriteMemory(RAM_START, MacraigorApiJni.DecodeAddressSpace("MainMemory"), false, byte_mm_register_value);
        Assert.assertTrue("Write mm reg" + MacraigorApiJni.ErrorText(), result);
    }

    @Test
    public void CpuRegistersTest() {
        // All three arrays are sized from the wrapper's general-purpose register count, so they
        // stay in step with each other.
        String[] gp_register_names = new String[MacraigorApiJni.GeneralPurposeRegisterListCount()];
        long[] register_list_expected = new long[gp_register_names.length];
        long[] register_actual = new long[gp_register_names.length];

        MacraigorApiJni.GetStatus();
        assertThat("CPU in CPU Register Test", MacraigorApiJni.StatusText(), is("Stopped"));

        for (int i = 0; i < gp_register_names.length; i++) {
            gp_register_names[i] = MacraigorApiJni.GeneralPurposeRegisterNameList(i);
            // Gives register k the value k, so each register's expected value differs from its
            // neighbours'.
            register_list_expected[i] = i;
        }
        // Register 0 gets a large nonzero value instead of 0, so a register that reads back as
        // zero would not pass.
        register_list_expected[0] = 0xDEADBEEFL;
        // Only the first register name is passed with the full array. The comparison below expects
        // element i to end up in register i.
        assertTrue("CPU Register Test, Write Registers ", MacraigorApiJni.WriteRegister(gp_register_names[0], register_list_expected));
        assertTrue("CPU Register Test, Read Registers ", MacraigorApiJni.ReadGeneralPurposeRegisters(register_actual));
        assertArrayEquals("CPU Register Test, Compare Register Values", register_list_expected, register_actual);
        assertThat("CPU Register Test, Compare Register Values", register_actual, is(register_list_expected));
        // Compares each register as a hex string, so a mismatch names the failing register instead
        // of just an array index.
        for (int i = 0; i < MacraigorApiJni.GeneralPurposeRegisterListCount(); i++) {
            assertEquals("CPU Register Test : " + gp_register_names[i], UnsignedNumber.LongToHexString(register_list_expected[i]), UnsignedNumber.LongToHexString(register_actual[i]));
        }
    }

    // Write a pattern to RAM, read it back and compare
    @Test
    public void WriteThenReadMemory() {
        byte write_array[] = new byte[100];
        byte read_array[] = new byte[100];
        MacraigorApiJni.GetStatus();
        assertThat("WriteThenReadMemory", MacraigorApiJni.StatusText(), is("Stopped"));
        for (int i = 0; i < write_array.length; i++) {
            // Writes the pattern 0..99, giving each byte a value distinct from its neighbours.
            write_array[i] = (byte) i;
        }

        boolean result = MacraigorApiJni.WriteMemory(RAM_START, MacraigorApiJni.DecodeAddressSpace("MainMemory"), true, write_array);
        Assert.assertTrue("Write Memory " + MacraigorApiJni.ErrorText(), result);

        result = MacraigorApiJni.ReadMemory(RAM_START, MacraigorApiJni.DecodeAddressSpace("MainMemory"), read_array);
        Assert.assertTrue("Read Memory " + MacraigorApiJni.ErrorText(), result);

        assertArrayEquals("RAM Test", write_array, read_array);
        assertThat("RAM Test", read_array, is(write_array));
        for (int i = 0; i < read_array.length; i++) {
            // ZeroFill is switched on only for this comparison and its message, then set back to
            // false for the rest of the suite.
            UnsignedNumber.ZeroFill(true);
            assertThat("RAM Test at " + UnsignedNumber.LongToHexString(RAM_START + i), UnsignedNumber.ByteToHexString(read_array[i]), is(UnsignedNumber.ByteToHexString(write_array[i])));
            UnsignedNumber.ZeroFill(false);
        }
    }

    @Test
    public void RAMTest() {
        MacraigorApiJni.GetStatus();
        assertEquals("Target Should be halted", "Stopped", MacraigorApiJni.StatusText());

        // Runs the wrapper's own RAM test across RAM_SIZE bytes from RAM_START in main memory.
        boolean result = MacraigorApiJni.RAMTest(RAM_START, MacraigorApiJni.DecodeAddressSpace("MainMemory"), 4, RAM_SIZE);
        Assert.assertTrue("RamTest " + MacraigorApiJni.ErrorText(), result);
    }

    // Load opcodes into RAM, run them and check the registers they set
    @Test
    public void InsertAndRunOpcodesTest() {
        // addi rN, r0, N
        final int addi_r1_1 = 0x20010001;
        // Each constant is a MIPS addi: 0x20010001 splits into opcode 001000 (addi), rs 0, rt 1
        // and immediate 1, so r1 = r0 + 1.
        final int addi_r2_2 = 0x20020002;
        final int addi_r3_3 = 0x20030003;
        final int addi_r4_4 = 0x20040004;
        final int addi_r5_5 = 0x20050005;
        // The top six bits 000010 make this a MIPS j instruction.
        final int JumpCode = 0x08020000;

        // Put jump opcode at end 
        int[] opcodes = new int[7];
        // opcodes[6] is left at Java's default 0, the MIPS nop encoding, so the word after the
        // jump holds a nop.
        opcodes[0] = addi_r1_1;
        opcodes[1] = addi_r2_2;
        opcodes[2] = addi_r3_3;
        opcodes[3] = addi_r4_4;
        opcodes[4] = addi_r5_5;
        opcodes[5] = JumpCode;

        // Start these out at 0xDEADBEEF;
        String[] gp_register_names = new String[MacraigorApiJni.GeneralPurposeRegisterListCount()];
        long[] gp_register_values = new long[gp_register_names.length];

        MacraigorApiJni.GetStatus();
        assertEquals("Target Should be halted", "Stopped", MacraigorApiJni.StatusText());

        for (int i = 0; i < gp_register_names.length; i++) {
            gp_register_names[i] = MacraigorApiJni.GeneralPurposeRegisterNameList(i);
            gp_register_values[i] = 0xDEADBEEFL;
        }
        boolean result = MacraigorApiJni.WriteRegister(gp_register_names[0], gp_register_values);
        Assert.assertTrue("InsertAndRunOpcodesTest," + "Write Registers " + MacraigorApiJni.ErrorText(), result);

        result = MacraigorApiJni.WriteMemory(RAM_START, MacraigorApiJni.DecodeAddressSpace("MainMemory"), true, opcodes);
        Assert.assertTrue("InsertAndRunOpcodesTest," + "Write Memory " + MacraigorApiJni.ErrorText(), result);

        // Starts execution at the first inserted opcode.
        result = MacraigorApiJni.RunTargetFromAddress(RAM_START);
        Assert.assertTrue("InsertAndRunOpcodesTest," + "Run " + MacraigorApiJni.ErrorText(), result);

        MacraigorApiJni.GetStatus();
        // The target is expected to still be running when status is polled, so the inserted code
        // must not halt on its own.
        assertThat("InsertAndRunOpcodesTest", MacraigorApiJni.StatusText(), is("Running"));

        // The StopTarget result is not asserted. The status check below confirms the target is no
        // longer running.
        MacraigorApiJni.StopTarget();

        MacraigorApiJni.GetStatus();
        assertThat("InsertAndRunOpcodesTest", MacraigorApiJni.StatusText(), is(not("Running")));

        // Reads the registers back into the same array, replacing the preset values.
        result = MacraigorApiJni.ReadRegister(gp_register_names[0], gp_register_values);
        Assert.assertTrue("InsertAndRunOpcodesTest," + "ReadRegister " + MacraigorApiJni.ErrorText(), result);

        for (int i = 0; i < 5; i++) {
            // Element i must hold i+1; for example, element 0 holds 1, written by addi_r1_1.
            assertThat("RegisterMismatch " + gp_register_names[i], gp_register_values[i], is(i + 1L));
        }
    }


    ////////////////////////// Run Program Test ///////////////////////////////////////
    @Test(timeout = 10000) // Run program usually fast but may need to timeout
    public void RunProgram() {

        final int space = MacraigorApiJni.DecodeAddressSpace("MainMemory");
        // One-element arrays act as out-parameters that the wrapper fills in.
        long[] CurrentAddress = new long[1];
        long[] TestRegister = new long[1];
        int[] BreakPointNumber = new int[1];
        boolean[] SWBreakPoint = new boolean[1];

        // A relative name, so the image is found from the JVM's working directory.
        final String LOAD_IMAGE_FILENAME = "test_be.elf";
        // Hard coded addresses within the loaded image
        final long BREAK_AT_MAIN_ADDRESS = 0xFFFFFFFFA00000A0L;
        final long BREAK_AT_EXIT_ADDRESS = 0xFFFFFFFFA00001D4L;
        final long VARIABLE_ADDRESS = 0xFFFFFFFFA0000350L;
        // Used to check that a single step advances the PC by exactly one instruction.
        final long SINGLE_OPCODE_SIZE = 4L; //All MIPS opcodes are 4 bytes long

        MacraigorApiJni.GetStatus();
        assertThat("Start of Run Program, Get Status", MacraigorApiJni.StatusText(), is("Stopped"));

        boolean result = MacraigorApiJni.DownloadImage(LOAD_IMAGE_FILENAME, space, 4);
        Assert.assertTrue("Download " + MacraigorApiJni.ErrorText(), result);

        // The assertion treats -1 as "no start address".
        final long StartAddress = MacraigorApiJni.LoadImageStartsAt(LOAD_IMAGE_FILENAME);
        assertThat("Start Address for Run Program", StartAddress, is(not(-1L)));

        //Set Breakpoint at (main)
        Assert.assertTrue("Setting software Breakpoint ", MacraigorApiJni.SetSoftwareBreakpoint(0, space, BREAK_AT_MAIN_ADDRESS));
        //Set Breakpoint at (exit)
        result = MacraigorApiJni.SetHardwareBreakpoint(0, BREAK_AT_EXIT_ADDRESS);
        Assert.assertTrue("SetHardwareBreakpoint " + MacraigorApiJni.ErrorText(), result);

        //Run from Begin (main)
        result = MacraigorApiJni.RunTargetFromAddress(StartAddress);
        Assert.assertTrue("Run from start address " + MacraigorApiJni.ErrorText(), result);

        // Polls at most 1000 times and leaves early on "Stopped". The 10000 ms test timeout also
        // bounds the loop.
        int i = 1000; // Polling status can be very slow, don't continue forever
        do {
            MacraigorApiJni.GetStatus();
            i--;
        } while (!"Stopped".equals(MacraigorApiJni.StatusText()) && (i > 0));
        // Any state other than "Running" passes here, so running out of polls without reaching
        // "Stopped" is not caught by this check.
        assertThat("Program RUN test never stopped ...", MacraigorApiJni.StatusText(), is(not("Running")));

        //Check for software breakpoint at (main)
        MacraigorApiJni.ReadRegister(MacraigorApiJni.GetProgramCounterName(), CurrentAddress);
        System.out.print("Processor stopped at Main : 0x" + UnsignedNumber.LongToHexString(CurrentAddress[0]) + "\n");
        // Fills BreakPointNumber and SWBreakPoint with the breakpoint found at the current PC.
        Assert.assertTrue("Program RUN missed software breakpoint at " + UnsignedNumber.LongToHexString(BREAK_AT_MAIN_ADDRESS),
                MacraigorApiJni.BreakpointMatchesThisAddress(CurrentAddress[0], BreakPointNumber, SWBreakPoint));
        Assert.assertTrue("Program RUN Did not hit proper breakpoint", SWBreakPoint[0] && (BreakPointNumber[0] == 0));

        // register test
        MacraigorApiJni.ReadRegister("R1", TestRegister);
        // The expected R1 value depends on the downloaded image's code up to main.
        assertThat("Program RUN register test", TestRegister[0], is(0xFFFFFFFFA0001358L));

        // check variable
        int[] memory_value = new int[1];
        result = MacraigorApiJni.ReadMemory(VARIABLE_ADDRESS, space, memory_value);
        Assert.assertTrue("Read Memory " + MacraigorApiJni.ErrorText(), result);
        assertEquals("variable test", memory_value[0], 0L);

        // Clears the main breakpoint before stepping and resuming, so execution can leave main.
        MacraigorApiJni.ClearSoftwareBreakpoint(0);

        // single step 
        long[] pc_cause_registers = new long[2];
        result = MacraigorApiJni.SingleStep(1, pc_cause_registers);
        Assert.assertTrue("Single Step " + MacraigorApiJni.ErrorText(), result);
        // pc_cause_registers[0] receives the new PC. Stopped at main (…A0000A0), one step should
        // give …A0000A4.
        assertThat("Single Step stepped more than one opcode", pc_cause_registers[0], is(CurrentAddress[0] + SINGLE_OPCODE_SIZE));

        result = MacraigorApiJni.RunTargetFromPC();
        Assert.assertTrue("RunFromPC ", result);

        i = 1000; // Polling status can be very slow, don't continue forever
        do {
            MacraigorApiJni.GetStatus();
            i--;
        } while (!"Stopped".equals(MacraigorApiJni.StatusText()) && (i > 0));
        // The same bounded poll as before, this time waiting for the exit breakpoint.
        assertThat("Program RUN test never stopped ...", MacraigorApiJni.StatusText(), is(not("Running")));

        // Check for hardware breakpoint at (exit)
        MacraigorApiJni.ReadRegister(MacraigorApiJni.GetProgramCounterName(), CurrentAddress);
        Assert.assertTrue("Program RUN missed software breakpoint at " + UnsignedNumber.LongToHexString(BREAK_AT_EXIT_ADDRESS),
                MacraigorApiJni.BreakpointMatchesThisAddress(CurrentAddress[0], BreakPointNumber, SWBreakPoint));
        // Hitting the exit breakpoint must report a hardware breakpoint (flag false) with number
        // 0.
        Assert.assertTrue("Program RUN Did not hit proper breakpoint, stopped at: 0x" + UnsignedNumber.LongToHexString(CurrentAddress[0]), !SWBreakPoint[0] && (BreakPointNumber[0] == 0));
        System.out.print("Processor stopped at Exit : 0x" + UnsignedNumber.LongToHexString(CurrentAddress[0]) + "\n");

        // Removes the hardware breakpoint so it does not remain set on the target.
        MacraigorApiJni.ClearHardwareBreakpoint(0);
    }
}

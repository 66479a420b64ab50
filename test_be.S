# Program image that RunProgram downloads, runs and checks (big-endian MIPS).
# Only SLL (nop), ADDI, LUI, ORI and J, each J's delay slot filled.
# Rebuild: mips-linux-gnu-as -EB -o test_be.o test_be.S
#          mips-linux-gnu-ld -EB -N -Ttext=0xA0000000 -e start -o test_be.elf test_be.o
        .set    noreorder
        .set    noat
        .text
        .globl  start
start:                          # 0xA0000000, the entry point
        lui     $1, 0xA000
        ori     $1, $1, 0x1358  # r1 = 0xFFFFFFFFA0001358
        j       main
        nop

        .org    0xA0
main:                           # 0xA00000A0
        addi    $2, $0, 1
        addi    $3, $2, 1
        j       exit
        nop

        .org    0x1D4
exit:                           # 0xA00001D4
        j       exit
        nop

        .org    0x350
variable:                       # 0xA0000350, 0 when main is reached
        .word   0

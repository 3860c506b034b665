// Stand-in for the engine's integer range (j3.f_2).
package j3

typealias f_2 = IntRange

#!/usr/bin/python3
# Writes the small test models beside this script, laid out like LocalAI/ (Images/, Audio/).
# Each takes and gives the names, types and shapes that its engine class feeds and reads, and does a
# plain operation on its input. Needs Debian's python3-onnx:  /usr/bin/python3 make_models.py
import os
import numpy as np
import onnx
from onnx import TensorProto as T, helper as h, numpy_helper as nh

OUT = os.path.dirname(os.path.abspath(__file__))
F, U8, I32, I64 = T.FLOAT, T.UINT8, T.INT32, T.INT64


def const(name, arr):
    return nh.from_array(np.asarray(arr), name)


def save(rel, nodes, inputs, outputs, inits=()):
    g = h.make_graph(nodes, os.path.basename(rel), inputs, outputs, list(inits))
    m = h.make_model(g, opset_imports=[h.make_opsetid("", 13)], producer_name="make_models.py")
    m.ir_version = 7
    onnx.checker.check_model(m)
    path = os.path.join(OUT, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    onnx.save(m, path)
    print(rel, os.path.getsize(path), "bytes")


N = h.make_node
vi = h.make_tensor_value_info

# Erase (EraseModel): holes (mask 0) are filled with the mean colour of the kept pixels (mask 255).
save("Images/migan/migan.onnx", [
    N("Cast", ["image"], ["imgf"], to=F),
    N("Cast", ["mask"], ["maskf"], to=F),
    N("Div", ["maskf", "c255"], ["keep"]),
    N("Mul", ["imgf", "keep"], ["kept"]),
    N("ReduceSum", ["kept", "axes23"], ["num"], keepdims=1),
    N("ReduceSum", ["keep", "axes23"], ["den0"], keepdims=1),
    N("Add", ["den0", "eps"], ["den"]),
    N("Div", ["num", "den"], ["fill"]),
    N("Sub", ["one", "keep"], ["hole"]),
    N("Mul", ["fill", "hole"], ["filled"]),
    N("Add", ["kept", "filled"], ["outf"]),
    N("Round", ["outf"], ["outr"]),
    N("Cast", ["outr"], ["output"], to=U8),
], [vi("image", U8, [1, 3, 512, 512]), vi("mask", U8, [1, 1, 512, 512])],
   [vi("output", U8, [1, 3, 512, 512])],
   [const("c255", np.float32(255)), const("eps", np.float32(1e-3)), const("one", np.float32(1)),
    const("axes23", np.array([2, 3], np.int64))])

# Cut-out (U2net): saliency = distance of each pixel from the mean colour of the top row.
save("Images/u2net/u2net.onnx", [
    N("Slice", ["input.1", "s0", "s1", "s2"], ["top"]),
    N("ReduceMean", ["top"], ["bg"], axes=[2, 3], keepdims=1),
    N("Sub", ["input.1", "bg"], ["diff"]),
    N("Mul", ["diff", "diff"], ["sq"]),
    N("ReduceSum", ["sq", "axis1"], ["dist"], keepdims=1),
    N("Sub", ["dist", "two"], ["shift"]),
    N("Sigmoid", ["shift"], ["d0"]),
], [vi("input.1", F, [1, 3, 320, 320])], [vi("d0", F, [1, 1, 320, 320])],
   [const("s0", np.array([0], np.int64)), const("s1", np.array([1], np.int64)),
    const("s2", np.array([2], np.int64)), const("axis1", np.array([1], np.int64)),
    const("two", np.float32(2))])

# Mossformer2: a soft noise gate y = x*|x|/(|x|+0.05), output [1,N,1].
save("Audio/mossformer2/Mossformer2.onnx", [
    N("Abs", ["input"], ["a"]),
    N("Add", ["a", "knee"], ["ak"]),
    N("Div", ["a", "ak"], ["gain"]),
    N("Mul", ["input", "gain"], ["y"]),
    N("Unsqueeze", ["y", "axis2"], ["output"]),
], [vi("input", F, [1, "N"])], [vi("output", F, [1, "N", 1])],
   [const("knee", np.float32(0.05)), const("axis2", np.array([2], np.int64))])

# DTLN stage 1: spectral mask mag/(mag+1); the LSTM states pass through.
save("Audio/DTLN/DTLN_model_1.onnx", [
    N("Add", ["input_2", "one"], ["m1"]),
    N("Div", ["input_2", "m1"], ["activation_2"]),
    N("Identity", ["input_3"], ["tf_op_layer_stack_2"]),
], [vi("input_2", F, [1, 1, 257]), vi("input_3", F, [1, 2, 128, 2])],
   [vi("activation_2", F, [1, 1, 257]), vi("tf_op_layer_stack_2", F, [1, 2, 128, 2])],
   [const("one", np.float32(1))])

# DTLN stage 2: the time block scaled by 1/4, so overlap-add of 512-blocks at shift 128 gives unity.
save("Audio/DTLN/DTLN_model_2.onnx", [
    N("Mul", ["input_4", "quarter"], ["conv1d_3"]),
    N("Identity", ["input_5"], ["tf_op_layer_stack_5"]),
], [vi("input_4", F, [1, 1, 512]), vi("input_5", F, [1, 2, 128, 2])],
   [vi("conv1d_3", F, [1, 1, 512]), vi("tf_op_layer_stack_5", F, [1, 2, 128, 2])],
   [const("quarter", np.float32(0.25))])

# Htdemucs: four "stems", each the input at its own gain, output [1,4,2,343980].
save("Audio/htdemucs/htdemucs.onnx", [
    N("Unsqueeze", ["input", "axis1"], ["u"]),
    N("Mul", ["u", "gains"], ["output"]),
], [vi("input", F, [1, 2, 343980])], [vi("output", F, [1, 4, 2, 343980])],
   [const("axis1", np.array([1], np.int64)),
    const("gains", np.array([1.0, 0.5, 0.25, 0.125], np.float32).reshape(1, 4, 1, 1))])

# Htdemucs_6s: six spectral "stems", each the input spectrogram at its own gain, output
# [1,6,4,2048,336]; the waveform input is read only for its shape.
save("Audio/htdemucs_6s/htdemucs_6s.onnx", [
    N("Unsqueeze", ["onnx::ReduceMean_1", "axis1"], ["u"]),
    N("Mul", ["u", "gains"], ["scaled"]),
    N("ReduceMean", ["input"], ["mean"], axes=[1, 2], keepdims=0),
    N("Mul", ["mean", "zero"], ["nil"]),
    N("Add", ["scaled", "nil"], ["output"]),
], [vi("input", F, [1, 2, 343980]), vi("onnx::ReduceMean_1", F, [1, 4, 2048, 336])],
   [vi("output", F, [1, 6, 4, 2048, 336])],
   [const("axis1", np.array([1], np.int64)), const("zero", np.float32(0)),
    const("gains", np.array([1.0, 0.8, 0.6, 0.4, 0.3, 0.2], np.float32).reshape(1, 6, 1, 1, 1))])

# SenseVoice: a band-energy detector. Of each 560-wide LFR row the first 80 log-mel bands are split
# into four groups; a token's logit is the loudest band of its group, the blank's a fixed level.
save("Audio/sensevoice/model.int8.onnx", [
    N("Slice", ["x", "b0", "b80", "ax2"], ["mel"]),
    N("Reshape", ["mel", "shp"], ["groups"]),
    N("ReduceMax", ["groups"], ["loud"], axes=[3], keepdims=0),
    N("Slice", ["x", "b0", "b1", "ax2"], ["first"]),
    N("Mul", ["first", "zero"], ["z"]),
    N("Add", ["z", "blank"], ["blk"]),
    N("Cast", ["language"], ["lf"], to=F),
    N("Cast", ["text_norm"], ["tf"], to=F),
    N("Cast", ["x_length"], ["xf"], to=F),
    N("Add", ["lf", "tf"], ["lt"]),
    N("Add", ["lt", "xf"], ["ltx"]),
    N("Mul", ["ltx", "zero"], ["nil"]),
    N("Concat", ["blk", "loud"], ["cat"], axis=2),
    N("Add", ["cat", "nil"], ["logits"]),
], [vi("x", F, [1, "T", 560]), vi("x_length", I32, [1]), vi("language", I32, [1]),
    vi("text_norm", I32, [1])], [vi("logits", F, [1, "T", 5])],
   [const("b0", np.array([0], np.int64)), const("b1", np.array([1], np.int64)),
    const("b80", np.array([80], np.int64)), const("ax2", np.array([2], np.int64)),
    const("shp", np.array([1, -1, 4, 20], np.int64)), const("zero", np.float32(0)),
    const("blank", np.float32(3))])
with open(os.path.join(OUT, "Audio/sensevoice/tokens.txt"), "w", encoding="utf-8") as f:
    f.write("<blk> 0\n低 1\n中 2\n高 3\n尖 4\n")
